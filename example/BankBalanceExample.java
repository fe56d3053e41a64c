/*
 * Runs a full walk through two bank balance reports, acting as both the host and the user.
 * saveSample first stores orgs, an org view, currencies and rates, cash management init records,
 * banks, accounts, balances and org permissions. main then sets user 1001 and org 100 in the
 * request context; user 1001 is the one holding every sample permission record. dailyBalance and
 * balanceQuery each build a ReportView, set filter values on its model, call query() and print
 * what comes back: the tips, the tree rows, the account picker or the analysis frame data. Printed
 * values go through text and day so dates and amounts always print in fixed forms.
 */
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.QingData;
import kd.bos.form.control.IFrame;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.PrintEntry;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The start: plays the host and the user. Saves a small sample into the stand-in host's store, opens both
 * report forms, edits filters, opens the account picker, queries and prints what the plug-ins give.
 */
public class BankBalanceExample {

    /**
     * Permission item written on every sample org permission record.
     */
    private static final String PERM_ITEM = "47150e89000000ac";

    public static void main(String[] args) throws Exception {
        // Only WARNING and above from the root logger reach the console, so framework INFO records
        // don't mix with the printed report output.
        Logger.getLogger("").setLevel(Level.WARNING);
        saveSample();
        // User 1001 holds the sample's permission records; user 1002 has none and is used later to
        // show a query with no authorized org.
        RequestContext.get().setCurrUserId(1001L);
        RequestContext.get().setOrgId(100L);
        dailyBalance();
        balanceQuery();
    }

    /**
     * Drives the daily balance report through its filters in order: org and bank changes against
     * the chosen accounts, the account picker, the must-input tips, tree queries by org and by org
     * view, both print templates, a user without permissions, and the include-subordinates switch.
     * Each step builds on the model state the previous one left, so reordering the steps changes
     * what is printed.
     */
    private static void dailyBalance() throws Exception {
        System.out.println("== Daily balance report (bei_report_dailybalance) ==");
        ReportView view = new ReportView("bei_report_dailybalance");
        System.out.println("default org: " + names(view, "filter_org") + ", tree list: " + view.isTreeReportList());

        // Account 31 belongs to org 100, so switching the org to 101 prints what remains of a
        // selection made under another org. Account 33 belongs to org 101 and bank 21, so the bank
        // change that follows sets the account's own bank.
        view.getModel().setValue("filter_bankaccountnumber", new Object[] {31L});
        System.out.print("accounts " + names(view, "filter_bankaccountnumber"));
        view.getModel().setValue("filter_org", new Object[] {101L});
        System.out.println(", after an org change: " + names(view, "filter_bankaccountnumber"));
        view.getModel().setValue("filter_bankaccountnumber", new Object[] {33L});
        System.out.print("accounts " + names(view, "filter_bankaccountnumber"));
        view.getModel().setValue("filter_bank", new Object[] {21L});
        System.out.println(", after a bank change: " + names(view, "filter_bankaccountnumber"));

        // The picker is opened once with org 100 and bank 21 set and once with both cleared,
        // printing the list filter built in each case and the account numbers it lists.
        view.getModel().setValue("filter_org", new Object[] {100L});
        showPicker(view, "org 100 and bank 21");
        view.getModel().setValue("filter_org", null);
        view.getModel().setValue("filter_bank", null);
        showPicker(view, "no org, no bank");

        // The first query has an org but no business date; the second adds a date but no
        // statistics currency. Messages are cleared after each query so every print shows only
        // that query's tips.
        view.getModel().setValue("filter_org", new Object[] {100L});
        System.out.println("query without a date: ran " + view.query() + ", tips " + view.getMessages());
        view.getMessages().clear();
        view.getModel().setValue("filter_bizdate", date("2026-12-10"));
        System.out.println("query without a statistics currency: ran " + view.query() + ", tips " + view.getMessages());
        view.getMessages().clear();

        // Id 1 is CNY in the sample, and "1000" is the code of AmountUnitEnum.THOUSAND.
        view.getModel().setValue("filter_statcurrency", 1L);
        view.getModel().setValue("filter_currencyunit", "1000");
        System.out.println("org 100 on 2026-12-10, unit 1000, statistics currency CNY: ran " + view.query());
        printTree(view);
        // "orgview" is the value of ReportOrgQueryWayEnum.ORGVIEW, and id 8 is the sample org
        // view, in which 101 and 102 sit under 100.
        view.getModel().setValue("filter_queryway", "orgview");
        view.getModel().setValue("filter_orgview", 8L);
        System.out.println("org view 08, org 100 widened to its subordinates: ran " + view.query());
        printTree(view);

        System.out.println("classic print engine:");
        System.out.print(PrintEntry.print("bei_dailybalance_print", view));
        System.out.println("new print engine:");
        System.out.print(PrintEntry.print("bei_dailybalance_printnew", view));

        // With no query way and no org set, user 1002, who has no perm_orgperm records, runs the
        // query. User 1001 is restored and the messages cleared before the next queries.
        view.getModel().setValue("filter_queryway", null);
        view.getModel().setValue("filter_org", null);
        RequestContext.get().setCurrUserId(1002L);
        System.out.println("user 1002 without treasury orgs, no org chosen: ran " + view.query() + ", messages "
            + view.getMessages());
        RequestContext.get().setCurrUserId(1001L);
        view.getMessages().clear();

        // The same org is queried with include-subordinates ticked and then cleared, so the two
        // tree prints can be compared.
        view.getModel().setValue("filter_org", new Object[] {100L});
        view.getModel().setValue("filter_isincludelower", true);
        System.out.println("org 100, include subordinates ticked: ran " + view.query());
        printTree(view);
        view.getModel().setValue("filter_isincludelower", false);
        System.out.println("org 100, include subordinates clear: ran " + view.query());
        printTree(view);
    }

    /**
     * Drives the balance query form. It prints the default filters and the date range control's
     * max date, then removes each must-input field in turn to show its tip. Finally it queries a
     * three-day range with no org chosen and prints the analysis frame's entity, columns and rows.
     */
    private static void balanceQuery() throws Exception {
        System.out.println("== Balance query (bei_report_balance_qing) ==");
        ReportView view = new ReportView("bei_report_balance_qing");
        DateRangeEdit range = (DateRangeEdit) view.getControl("filter_bizdaterange");
        System.out.println("defaults: org " + names(view, "filter_org") + ", statistics currency "
            + ((DynamicObject) view.getModel().getValue("filter_statcurrency")).getString("name") + ", start "
            + day(view.getModel().getValue("filter_startbizdate")) + ", end " + day(view.getModel().getValue("filter_endbizdate"))
            + ", max date " + day(range.getMaxDate()));
        // Each field's value is kept, cleared for one query and then put back, so every query
        // lacks exactly one field and the next one starts from the defaults.
        for (String field : new String[] {"filter_startbizdate", "filter_endbizdate", "filter_statcurrency"}) {
            Object value = view.getModel().getValue(field);
            view.getModel().setValue(field, null);
            System.out.println("query without " + field + ": ran " + view.query() + ", tips " + view.getMessages());
            view.getMessages().clear();
            view.getModel().setValue(field, value);
        }
        view.getModel().setValue("filter_org", null);
        view.getModel().setValue("filter_startbizdate", date("2026-12-08"));
        view.getModel().setValue("filter_endbizdate", date("2026-12-10"));
        // A non-null getQingData after query() is what the print reports as the frame being
        // re-extracted.
        IFrame frame = (IFrame) view.getControl("qinganalysisap");
        System.out.println("query 2026-12-08 to 2026-12-10, all authorized orgs: ran " + view.query()
            + ", analysis frame re-extracted: " + (frame.getQingData() != null));
        StringBuilder columns = new StringBuilder();
        for (Field column : frame.getQingMeta().getColumns()) {
            columns.append(column.getKey()).append('(').append(column.getName()).append(',').append(column.getFieldType())
                .append(") ");
        }
        EntryEntity entity = frame.getQingMeta().getEntryEntities().get(0);
        System.out.println("entity " + entity.getKey() + " (" + entity.getName() + ", pk " + entity.getPkFieldName()
            + "), columns: "
            + columns.toString().trim());
        QingData data = frame.getQingData();
        // Each row is a bare Object[]; getDataindex maps a column key to its position, so values
        // print in the metadata's column order whatever the row layout.
        for (Object[] row : data.getRows()) {
            StringBuilder line = new StringBuilder(" ");
            for (Field column : frame.getQingMeta().getColumns()) {
                line.append(' ').append(column.getKey()).append('=').append(text(row[data.getDataindex().get(column.getKey())]));
            }
            System.out.println(line);
        }
    }

    /**
     * Opens the account field's F7 list and prints its filter and the number of each listed
     * account, separated by spaces.
     */
    private static void showPicker(ReportView view, String when) {
        ListShowParameter picker = ((BasedataEdit) view.getControl("filter_bankaccountnumber")).showF7();
        StringBuilder accounts = new StringBuilder();
        for (DynamicObject account : picker.getListRows()) {
            accounts.append(account.getString("number")).append(' ');
        }
        System.out.println("account picker, " + when + ": filter " + picker.getListFilterParameter().getFilter()
            + ", lists " + accounts.toString().trim());
    }

    /**
     * Indents each row two spaces per level so the rowid/pid nesting shows, and prints each amount
     * as a pair: original currency, then report currency.
     */
    private static void printTree(ReportView view) {
        DataSet rows = view.getReportList().getReportModel().getData();
        for (Row row : rows) {
            int level = row.getInteger("level");
            System.out.println("  ".repeat(level) + row.getString("companyname") + " | " + text(row.get("accountnumber"))
                + " " + text(row.get("currencyname")) + " | balance " + text(row.get("originalamount")) + " / "
                + text(row.get("reportamount")) + " | available " + text(row.get("originalvalibalance")) + " / "
                + text(row.get("reportvalibalance")) + " | yesterday " + text(row.get("originallstbalance")) + " / "
                + text(row.get("reportlstbalance")) + " | level " + level + " rowid " + row.getString("rowid") + " pid "
                + row.getString("pid"));
        }
    }

    /**
     * The field holds a multi-select collection whose entries wrap the base data under
     * fbasedataid. The result is id and name pairs in brackets; an empty selection gives "[]".
     */
    private static String names(ReportView view, String field) {
        StringBuilder names = new StringBuilder();
        for (DynamicObject entry : (DynamicObjectCollection) view.getModel().getValue(field)) {
            DynamicObject item = entry.getDynamicObject("fbasedataid");
            names.append(item.getString("id")).append(' ').append(text(item.get("name"))).append(' ');
        }
        return "[" + names.toString().trim() + "]";
    }

    /**
     * Dates print to the minute, and BigDecimals print without trailing zeros in plain form, so
     * 150000.00 becomes "150000" rather than the 1.5E+5 that stripTrailingZeros alone gives.
     * Anything else, null included, goes through String.valueOf.
     */
    private static String text(Object value) {
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(value);
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value);
    }

    private static String day(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
    }

    /**
     * Parses a yyyy-MM-dd day to its midnight in the JVM's default time zone.
     */
    static Date date(String day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(day);
    }

    // The sample: three treasury orgs in org view 08, two currencies with rates, banks, accounts, balances,
    // cash management init and permissions.
    static void saveSample() throws Exception {
        // Org 100 is the root of view 08, and 101 and 102 are its leaf children, as their
        // longnumber "100!101" and level 2 record. All three are fund orgs.
        DynamicObject parent = save("bos_org", 100L, "number", "100", "name", "华南资金中心", "fisbankroll", true);
        DynamicObject child1 = save("bos_org", 101L, "number", "101", "name", "广州公司", "fisbankroll", true);
        DynamicObject child2 = save("bos_org", 102L, "number", "102", "name", "深圳公司", "fisbankroll", true);
        DynamicObject view = save("bos_org_view", 8L, "number", "08", "treetype", "08", "name", "资金组织视图");
        save("bos_org_structure", 1L, "view", view, "org", parent, "parent", null, "isleaf", false, "longnumber", "100",
            "level", 1, "sortcode", "1");
        save("bos_org_structure", 2L, "view", view, "org", child1, "parent", parent, "isleaf", true, "longnumber",
            "100!101", "level", 2, "sortcode", "2");
        save("bos_org_structure", 3L, "view", view, "org", child2, "parent", parent, "isleaf", true, "longnumber",
            "100!102", "level", 2, "sortcode", "3");
        // USD to CNY has two rates in the one rate table, 7.10 and a later 7.20, so a lookup by
        // date picks between them.
        DynamicObject cny = save("bd_currency", 1L, "number", "CNY", "name", "人民币", "sign", "¥", "amtprecision", 2);
        DynamicObject usd = save("bd_currency", 2L, "number", "USD", "name", "美元", "sign", "$", "amtprecision", 2);
        DynamicObject rateTable = save("bd_exratetable", 11L, "number", "ERT-01", "name", "基准汇率表");
        save("bd_exrate", 12L, "exratetable", rateTable, "currency", usd, "tocurrency", cny, "rate", new BigDecimal("7.10"),
            "effectdate", date("2026-12-01"));
        save("bd_exrate", 13L, "exratetable", rateTable, "currency", usd, "tocurrency", cny, "rate", new BigDecimal("7.20"),
            "effectdate", date("2026-12-10"));
        // All three orgs use CNY and the same rate table; only org 102's init is unfinished.
        save("cas_cashmgtinit", 14L, "org", parent, "isfinishinit", true, "currency", cny, "exratetable", rateTable);
        save("cas_cashmgtinit", 15L, "org", child1, "isfinishinit", true, "currency", cny, "exratetable", rateTable);
        save("cas_cashmgtinit", 16L, "org", child2, "isfinishinit", false, "currency", cny, "exratetable", rateTable);
        DynamicObject icbc = save("bd_finorginfo", 21L, "number", "B01", "name", "工商银行");
        DynamicObject ccb = save("bd_finorginfo", 22L, "number", "B02", "name", "建设银行");
        DynamicObject usage = save("bd_accountproperty", 41L, "number", "P01", "name", "日常结算");
        // Accounts 31 and 32 belong to org 100, 33 to org 101 and 34 to org 102; only account 32
        // is in USD.
        DynamicObject a31 = account(31L, "6222000031", "资金中心基本户", parent, icbc, cny, "basic", "in_out", usage);
        DynamicObject a32 = account(32L, "6222000032", "资金中心美元户", parent, ccb, usd, "fgn_curr", "in", usage);
        DynamicObject a33 = account(33L, "6222000033", "广州一般户", child1, icbc, cny, "normal", "out", usage);
        DynamicObject a34 = account(34L, "6222000034", "深圳一般户", child2, ccb, cny, "normal", "in_out", usage);
        // Each balance covers bizdate to enddate. Account 31 has three back-to-back intervals, the
        // last one open-ended; the other accounts have one each.
        balance(51L, a31, "2026-12-08", "2026-12-09", "100000", "90000", "95000", "frombank");
        balance(52L, a31, "2026-12-09", "2026-12-10", "120000", "110000", "100000", "import");
        // No yesterday balance: taken from the balance of 2026-12-09.
        balance(53L, a31, "2026-12-10", "2099-12-31", "150000", "140000", null, "frombank");
        // No yesterday balance on an interval begun before the date: its own amount.
        balance(54L, a32, "2026-12-09", "2099-12-31", "10000", "10000", null, "receiptgen");
        balance(55L, a33, "2026-12-10", "2099-12-31", "50000", "50000", "48000", "fromifm");
        balance(56L, a34, "2026-12-09", "2099-12-31", "30000", "30000", "30000", "fromauto");
        // Ids 60 to 65: one record per form and org, all for user 1001.
        long permId = 60L;
        for (String form : new String[] {"bei_report_dailybalance", "bei_report_balance_qing"}) {
            for (long org : new long[] {100L, 101L, 102L}) {
                save("perm_orgperm", permId++, "user", 1001L, "org", org, "app", "bei", "entitynum", form, "permitem", PERM_ITEM);
            }
        }
    }

    /**
     * The currency field is a collection holding one entry for the given currency, which balance()
     * reads back as entry 0. Company, org and open org all point to the owning org, and the
     * account name copies the org's name.
     */
    static DynamicObject account(long id, String number, String name, DynamicObject org, DynamicObject bank,
        DynamicObject currency, String acctStyle, String acctType, DynamicObject usage) throws Exception {
        DynamicObjectCollection currencies = new DynamicObjectCollection();
        currencies.add(create("bd_accountbanks.currency", "fbasedataid", currency));
        return save("bd_accountbanks", id, "number", number, "bankaccountnumber", number, "name", name, "acctname",
            org.getString("name"), "company", org, "org", org, "openorg", org, "bank", bank, "currency", currencies,
            "acctstyle", acctStyle, "accttype", acctType, "acctproperty", usage, "opendate", date("2020-01-01"),
            "closedate", null);
    }

    /**
     * Takes company, bank and currency from the account so each balance matches its account.
     * Amounts are parsed from strings to keep exact decimals; a null lstBalance stays null, and
     * modifytime is set to the business date.
     */
    static void balance(long id, DynamicObject account, String bizDate, String endDate, String amount,
        String valiBalance, String lstBalance, String dataSource) throws Exception {
        DynamicObject currency = ((DynamicObjectCollection) account.get("currency")).get(0).getDynamicObject("fbasedataid");
        save("bei_bankbalance", id, "company", account.get("company"), "accountbank", account, "bank", account.get("bank"),
            "currency", currency, "bizdate", date(bizDate), "enddate", date(endDate), "amount", new BigDecimal(amount),
            "valibalance", new BigDecimal(valiBalance), "lstbalance", lstBalance == null ? null : new BigDecimal(lstBalance),
            "datasource", dataSource, "modifytime", date(bizDate));
    }

    /**
     * Builds the object, sets its id, saves it as a one-element batch and returns it so later
     * records can reference it.
     */
    static DynamicObject save(String entity, long id, Object... values) {
        DynamicObject object = create(entity, values);
        object.set("id", id);
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    /**
     * values alternates field name and value, so it must have an even length; an odd length fails
     * on values[i + 1].
     */
    private static DynamicObject create(String entity, Object... values) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }
}
