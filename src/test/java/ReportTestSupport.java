/*
 * Shared setup and readers for the report tests. saveSample stores the example's sample plus extra
 * orgs, a currency, a rate, an init record, an account and permissions, and ends by logging in as
 * user 1001 at org 100. login changes the user and org in the RequestContext. dailyQuery opens and
 * queries the daily report, and tree, ids and amounts turn a view's rows and fields into values
 * the tests compare.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.report.ReportView;

/**
 * The example's sample in the stand-in host's store, plus: a non-treasury org 103, user 1003 authorized on org
 * 102 only (its cash management init is not finished), and org 104 of user 1004 with a euro account.
 */
class ReportTestSupport {

    static final String DAILY = "bei_report_dailybalance";
    static final String QING = "bei_report_balance_qing";

    static void saveSample() throws Exception {
        BankBalanceExample.saveSample();
        BankBalanceExample.save("bos_org", 103L, "number", "103", "name", "物业公司", "fisbankroll", false);
        DynamicObject org = BankBalanceExample.save("bos_org", 104L, "number", "104", "name", "欧洲公司", "fisbankroll", true);
        // With amtprecision 0, euro amounts print with no decimals, e.g. 1234.56 as €1,235.
        DynamicObject eur = BankBalanceExample.save("bd_currency", 3L, "number", "EUR", "name", "欧元", "sign", "€",
            "amtprecision", 0);
        DynamicObject rateTable = BankBalanceExample.save("bd_exratetable", 17L, "number", "ERT-02");
        // One euro is 7.5 of currency 1 from 12-01, so the account's 1000000 reports as 7500000.
        BankBalanceExample.save("bd_exrate", 18L, "exratetable", rateTable, "currency", eur, "tocurrency", 1L, "rate",
            new BigDecimal("7.5"), "effectdate", BankBalanceExample.date("2026-12-01"));
        // Org 104's finished init points at this rate table.
        BankBalanceExample.save("cas_cashmgtinit", 19L, "org", org, "isfinishinit", true, "exratetable", rateTable);
        DynamicObject account = BankBalanceExample.account(35L, "6222000035", "欧元户", org, null, eur, "xyz", "in", null);
        // An interval from 12-10 onward with amount 0, valid balance 1234.56, yesterday balance
        // 1000000 and source code modify.
        BankBalanceExample.balance(57L, account, "2026-12-10", "2099-12-31", "0", "1234.56", "1000000", "modify");
        long permId = 70L;
        // Each user gets one permission row per form, with ids 70 to 73.
        for (String form : new String[] {DAILY, QING}) {
            BankBalanceExample.save("perm_orgperm", permId++, "user", 1003L, "org", 102L, "app", "bei", "entitynum", form,
                "permitem", "47150e89000000ac");
            BankBalanceExample.save("perm_orgperm", permId++, "user", 1004L, "org", 104L, "app", "bei", "entitynum", form,
                "permitem", "47150e89000000ac");
        }
        // Last, so every test starts as user 1001 at org 100 whatever login the previous test
        // left.
        login(1001L, 100L);
    }

    static void login(long userId, long orgId) {
        RequestContext.get().setCurrUserId(userId);
        RequestContext.get().setOrgId(orgId);
    }

    /** Opens the daily balance report and queries it on a date, with the unit and the filter values given. */
    static ReportView dailyQuery(String date, String unit, Object... fieldValues) throws Exception {
        ReportView view = new ReportView(DAILY);
        view.getModel().setValue("filter_bizdate", BankBalanceExample.date(date));
        // The statistics currency and the unit are set for every query; a null unit leaves amounts
        // undivided, so the tests then read 120000.
        view.getModel().setValue("filter_statcurrency", 1L);
        view.getModel().setValue("filter_currencyunit", unit);
        // Name-value pairs are applied in order after the defaults, so a pair may override them;
        // an odd count throws on the missing value.
        for (int i = 0; i < fieldValues.length; i += 2) {
            view.getModel().setValue((String) fieldValues[i], fieldValues[i + 1]);
        }
        // The supplier puts the refusal messages into the failure text.
        assertEquals(true, view.query(), () -> "query refused: " + view.getMessages());
        return view;
    }

    /** The report rows by account number, or org name and level for an org row. */
    static Map<String, Row> tree(ReportView view) {
        // LinkedHashMap keeps the report's row order. Org rows are keyed name@level because the
        // center appears at levels 1 and 2. A repeated key replaces the row but keeps its first
        // position.
        Map<String, Row> rows = new LinkedHashMap<>();
        for (Row row : view.getReportList().getReportModel().getData()) {
            String account = row.getString("accountnumber");
            rows.put(account == null || account.isEmpty() ? row.getString("companyname") + "@" + row.get("level") : account, row);
        }
        return rows;
    }

    static List<Object> ids(ReportView view, String field) {
        return ((DynamicObjectCollection) view.getModel().getValue(field)).stream()
            .map(entry -> entry.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
    }

    /** The amounts of a row's fields, as plain numbers ("null" for none). */
    static List<String> amounts(Row row, String... fields) {
        List<String> amounts = new ArrayList<>();
        for (String field : fields) {
            BigDecimal amount = row.getBigDecimal(field);
            // stripTrailingZeros then toPlainString: 150.00 becomes 150 rather than 1.5E+2, and
            // 7.10 becomes 7.1.
            amounts.add(amount == null ? "null" : amount.stripTrailingZeros().toPlainString());
        }
        return amounts;
    }
}
