/*
 * Drives the daily balance report through ReportView as the host would. It covers the defaults
 * when the report opens, how org and bank changes clear the chosen accounts, which accounts the
 * picker lists, refusals of incomplete queries, and the tree of org and account rows a query
 * builds. Rows are read through tree, keyed by account number or by org name and level, and
 * compared with amounts as plain numbers. BALANCES pairs original and report currency for the
 * amount, the valid balance and yesterday's balance.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The daily balance report as the host opens and queries it. */
class DailyBalanceReportTest extends ReportTestSupport {

    private static final String[] BALANCES = {"originalamount", "reportamount", "originalvalibalance",
        "reportvalibalance", "originallstbalance", "reportlstbalance"};

    @BeforeEach
    void sample() throws Exception {
        saveSample();
    }

    @Test
    void opensAsATreeWithTheCurrentTreasuryOrg() {
        ReportView view = new ReportView(DAILY);
        assertEquals(List.of(100L), ids(view, "filter_org"));
        assertTrue(view.isTreeReportList());
    }

    @Test
    void defaultOrgIsTheFirstAuthorizedOneWhenTheCurrentOrgIsNoTreasuryOrgAndOnlyWithFinishedInit() {
        // User 1001 at org 103, which is no treasury org, gets the first authorized org, 100. User
        // 1003, authorized only on org 102 whose cash management init is unfinished, gets no
        // default org.
        login(1001L, 103L);
        assertEquals(List.of(100L), ids(new ReportView(DAILY), "filter_org"));
        login(1003L, 103L);
        assertEquals(List.of(), ids(new ReportView(DAILY), "filter_org"));
    }

    @Test
    void changedOrClearedOrgOrBankClearsTheChosenAccounts() {
        ReportView view = new ReportView(DAILY);
        IDataModel model = view.getModel();
        // Changing the currency keeps the chosen account, while changing or clearing the org or
        // setting a bank clears it; so the account is chosen again before each step.
        model.setValue("filter_bankaccountnumber", new Object[] {31L});
        model.setValue("filter_currency", new Object[] {1L});
        assertEquals(List.of(31L), ids(view, "filter_bankaccountnumber"));
        model.setValue("filter_org", new Object[] {101L});
        assertEquals(List.of(), ids(view, "filter_bankaccountnumber"));
        model.setValue("filter_bankaccountnumber", new Object[] {33L});
        model.setValue("filter_bank", new Object[] {21L});
        assertEquals(List.of(), ids(view, "filter_bankaccountnumber"));
        model.setValue("filter_bankaccountnumber", new Object[] {33L});
        model.setValue("filter_org", null);
        assertEquals(List.of(), ids(view, "filter_bankaccountnumber"));
    }

    @Test
    void accountPickerListsAccountsOfTheChosenOrgsAndBanksElseOfTheAuthorizedOrgs() {
        ReportView view = new ReportView(DAILY);
        // With the default org 100 and bank 21, only 6222000031 is offered. With neither filter
        // set, the picker falls back to every account of the user's authorized orgs. User 1003
        // still sees 6222000034 though that user gets no default org.
        view.getModel().setValue("filter_bank", new Object[] {21L});
        assertEquals(List.of("6222000031"), pickerAccounts(view));
        view.getModel().setValue("filter_org", null);
        view.getModel().setValue("filter_bank", null);
        assertEquals(List.of("6222000031", "6222000032", "6222000033", "6222000034"), pickerAccounts(view));
        login(1003L, 103L);
        assertEquals(List.of("6222000034"), pickerAccounts(new ReportView(DAILY)));
    }

    @Test
    void queryNeedsADateAndAStatisticsCurrency() throws Exception {
        ReportView view = new ReportView(DAILY);
        // A fresh view has no date, so the date message comes first. Once the date is set, the
        // refusal names filter_statcurrency, and neither attempt builds report data.
        assertFalse(view.query());
        assertEquals(List.of("日期条件不能为空。"), view.getMessages());
        view.getMessages().clear();
        view.getModel().setValue("filter_bizdate", BankBalanceExample.date("2026-12-10"));
        assertFalse(view.query());
        assertTrue(view.getMessages().get(0).contains("filter_statcurrency"), view.getMessages().toString());
        assertNull(view.getReportList().getReportModel().getData());
    }

    @Test
    void queryGivesTheOrgTreeWithEachOrgSummingAllBelowIt() throws Exception {
        // The center appears at level 1 over everything and again at level 2 over its own
        // accounts, followed by the two companies. Org rows leave original amounts null. Level 1
        // sums all below it, 222 + 50 + 30 = 302 thousand, while level 2 sums only the center's
        // accounts, 150 + 72 = 222.
        Map<String, Row> tree = tree(dailyQuery("2026-12-10", "1000", "filter_queryway", "orgview", "filter_orgview", 8L));
        assertEquals(List.of("华南资金中心@1", "华南资金中心@2", "6222000031", "6222000032", "广州公司@2", "6222000033",
            "深圳公司@2", "6222000034"), List.copyOf(tree.keySet()));
        assertEquals(List.of("null", "302", "null", "292", "null", "270"), amounts(tree.get("华南资金中心@1"), BALANCES));
        assertEquals(List.of("null", "222", "null", "212", "null", "192"), amounts(tree.get("华南资金中心@2"), BALANCES));
        assertEquals(List.of("150", "150", "140", "140", "120", "120"), amounts(tree.get("6222000031"), BALANCES));
        assertEquals(List.of("10", "72", "10", "72", "10", "72"), amounts(tree.get("6222000032"), BALANCES));
        assertEquals("美元", tree.get("6222000032").getString("currencyname"));
        // The top row has pid 0, and every other row's pid is the rowid of the row it sits under
        // in the tree.
        assertEquals("0", tree.get("华南资金中心@1").getString("pid"));
        assertEquals(tree.get("华南资金中心@1").getString("rowid"), tree.get("广州公司@2").getString("pid"));
        assertEquals(tree.get("华南资金中心@2").getString("rowid"), tree.get("6222000032").getString("pid"));
        assertEquals(tree.get("广州公司@2").getString("rowid"), tree.get("6222000033").getString("pid"));
    }

    @Test
    void balanceIntervalAndRateAreThoseOfTheDateAndAmountsAreDividedByTheUnit() throws Exception {
        // On 12-09 the interval gives 120000, 110000 and 100000, which the unit 10000 turns into
        // 12, 11 and 10. The dollar account's 10000 becomes 1, and its report amount 7.1 shows
        // that day's rate against 7.2 on 12-10. Without a unit the amounts stay whole.
        Map<String, Row> tree = tree(dailyQuery("2026-12-09", "10000", "filter_org", new Object[] {100L}));
        assertEquals(List.of("12", "12", "11", "11", "10", "10"), amounts(tree.get("6222000031"), BALANCES));
        assertEquals(List.of("1", "7.1"), amounts(tree.get("6222000032"), "originalamount", "reportamount"));
        tree = tree(dailyQuery("2026-12-09", null, "filter_org", new Object[] {100L}));
        assertEquals(List.of("120000", "120000"), amounts(tree.get("6222000031"), "originalamount", "reportamount"));
    }

    @Test
    void missingYesterdayBalanceIsThePreviousDaysBalanceOrTheIntervalsOwn() throws Exception {
        // On 12-10 the yesterday balance is 120000 for 6222000031 and 10000 (72000 in yuan) for
        // the dollar account. On 12-09 the dollar account has none, so its original is null and
        // its report value is 0.
        Map<String, Row> tree = tree(dailyQuery("2026-12-10", null, "filter_org", new Object[] {100L}));
        assertEquals(List.of("120000"), amounts(tree.get("6222000031"), "originallstbalance"));
        assertEquals(List.of("10000", "72000"), amounts(tree.get("6222000032"), "originallstbalance", "reportlstbalance"));
        tree = tree(dailyQuery("2026-12-09", null, "filter_org", new Object[] {100L}));
        assertEquals(List.of("null", "0"), amounts(tree.get("6222000032"), "originallstbalance", "reportlstbalance"));
        // The interval that covers the previous day began two days before the date.
        DynamicObject a31 = BusinessDataServiceHelper.loadSingle(31L, EntityMetadataCache.getDataEntityType("bd_accountbanks"));
        // Interval 52 covers 12-08 to 12-10 with amount 120000 and its own yesterday balance of
        // 100000; the expected value below stays 120000.
        BankBalanceExample.balance(51L, a31, "2026-12-07", "2026-12-08", "100000", "90000", "95000", "frombank");
        BankBalanceExample.balance(52L, a31, "2026-12-08", "2026-12-10", "120000", "110000", "100000", "import");
        tree = tree(dailyQuery("2026-12-10", null, "filter_org", new Object[] {100L}));
        assertEquals(List.of("120000"), amounts(tree.get("6222000031"), "originallstbalance"));
    }

    @Test
    void orgViewWayOrTheIncludeSubordinatesBoxWidensTheOrgsToTheirSubordinates() throws Exception {
        // Org 100 alone gives only the center's rows and its two accounts.
        assertEquals(List.of("华南资金中心@1", "华南资金中心@2", "6222000031", "6222000032"),
            List.copyOf(tree(dailyQuery("2026-12-10", null, "filter_org", new Object[] {100L})).keySet()));
        // Under the org view, org 101 keeps only its own company row and its account.
        Map<String, Row> tree = tree(dailyQuery("2026-12-10", null, "filter_queryway", "orgview", "filter_orgview", 8L,
            "filter_org", new Object[] {101L}));
        assertEquals(List.of("广州公司@2", "6222000033"), List.copyOf(tree.keySet()));
        // The org view with the org cleared covers every company, 6222000034 included.
        tree = tree(dailyQuery("2026-12-10", null, "filter_queryway", "orgview", "filter_orgview", 8L, "filter_org", null));
        assertTrue(tree.containsKey("6222000034"), tree.keySet().toString());
        // The include-lower box raises org 100's level-1 totals to 302 thousand, as the org view
        // does; without it they stay at 222.
        tree = tree(dailyQuery("2026-12-10", "1000", "filter_org", new Object[] {100L}, "filter_isincludelower", true));
        assertEquals(List.of("null", "302", "null", "292", "null", "270"), amounts(tree.get("华南资金中心@1"), BALANCES));
        tree = tree(dailyQuery("2026-12-10", "1000", "filter_org", new Object[] {100L}, "filter_isincludelower", false));
        assertEquals(List.of("null", "222", "null", "212", "null", "192"), amounts(tree.get("华南资金中心@1"), BALANCES));
    }

    @Test
    void userWithoutTreasuryOrgsGetsAnError() throws Exception {
        // User 1002 has no treasury org authorization, so with the org cleared the query is
        // refused with a message prefixed error:.
        login(1002L, 100L);
        ReportView view = new ReportView(DAILY);
        view.getModel().setValue("filter_bizdate", BankBalanceExample.date("2026-12-10"));
        view.getModel().setValue("filter_statcurrency", 1L);
        view.getModel().setValue("filter_org", null);
        assertFalse(view.query());
        assertEquals(List.of("error: 当前用户无资金组织权限。"), view.getMessages());
    }

    private static List<String> pickerAccounts(ReportView view) {
        // showF7 opens the account picker; its list rows are the offered accounts, read by number
        // in list order.
        return ((BasedataEdit) view.getControl("filter_bankaccountnumber")).showF7().getListRows().stream()
            .map(account -> account.getString("number")).collect(Collectors.toList());
    }
}
