/*
 * Drives the balance analysis form (QING) through ReportView. It checks the form's default
 * filters, that each required filter refuses the query when empty, and the rows the form hands to
 * its embedded analysis frame. analysis opens a fresh view with the org filter cleared, sets a
 * date range, queries, and turns the frame's row arrays into maps by the frame's column index;
 * column then reads one field down those maps. Each test starts from the sample saved by the
 * BeforeEach, logged in as user 1001 at org 100.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.qing.QingData;
import kd.bos.form.control.IFrame;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.mvc.report.ReportView;

/** The balance query form and the data of its analysis frame. */
class BalanceQueryTest extends ReportTestSupport {

    @BeforeEach
    void sample() throws Exception {
        saveSample();
    }

    @Test
    void opensWithDefaultsChecksItsFiltersAndRefreshesTheAnalysisAfterAQuery() {
        // A fresh view carries its defaults: org 100 from the login, the statistics currency, and
        // today's date for both ends of the range and as the latest selectable date.
        ReportView view = new ReportView(QING);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(List.of(100L), ids(view, "filter_org"));
        assertEquals("人民币", ((DynamicObject) view.getModel().getValue("filter_statcurrency")).getString("name"));
        assertEquals(today, day(view.getModel().getValue("filter_startbizdate")));
        assertEquals(today, day(view.getModel().getValue("filter_endbizdate")));
        assertEquals(today, day(((DateRangeEdit) view.getControl("filter_bizdaterange")).getMaxDate()));
        IFrame frame = (IFrame) view.getControl("qinganalysisap");
        String[][] checks = {{"filter_startbizdate", "开始日期不能为空。"}, {"filter_endbizdate", "结束日期不能为空。"},
            {"filter_statcurrency", "统计币种不能为空。"}};
        // Each check empties one required filter and expects the query refused with exactly that
        // message and no data in the frame. It then clears the messages and restores the value, so
        // only one filter is empty at a time and the next check sees a single message.
        for (String[] check : checks) {
            Object value = view.getModel().getValue(check[0]);
            view.getModel().setValue(check[0], null);
            assertFalse(view.query());
            assertEquals(List.of(check[1]), view.getMessages());
            assertNull(frame.getQingData());
            view.getMessages().clear();
            view.getModel().setValue(check[0], value);
        }
        // With every filter restored the query passes, and the frame gets its 19-column metadata
        // and its data.
        assertTrue(view.query());
        assertEquals(19, frame.getQingMeta().getColumns().size());
        assertNotNull(frame.getQingData());
    }

    @Test
    void analysisDataHasARowPerIntervalThenCompanySubtotalsAndATotal() throws Exception {
        // Rows come interval by interval per company, then the company subtotal, then the total:
        // the center's 150000 + 100000 + 120000 + 72000 = 442000, and 442000 + 50000 + 30000 =
        // 522000.
        List<Map<String, Object>> rows = analysis("2026-12-08", "2026-12-10");
        assertEquals(List.of("华南资金中心", "华南资金中心", "华南资金中心", "华南资金中心", "华南资金中心小计", "广州公司", "广州公司小计",
            "深圳公司", "深圳公司小计", "总计"), column(rows, "companyname"));
        assertEquals(List.of("2026-12-10", "2026-12-08", "2026-12-09", "2026-12-09"),
            column(rows, "searchdate").subList(0, 4));
        assertEquals(List.of(150000, 100000, 120000, 72000, 442000, 50000, 50000, 30000, 30000, 522000),
            column(rows, "reportamount").stream().map(a -> ((BigDecimal) a).intValue()).collect(Collectors.toList()));
        // The fourth row is the dollar account, whose bank, property, type, style, currency and
        // source columns hold names rather than codes; subtotal rows leave the account number
        // null.
        Map<String, Object> usd = rows.get(3);
        assertEquals(List.of("6222000032", "建设银行", "日常结算", "收入户", "经常项目外汇账户", "美元", "回单生成"),
            List.of(usd.get("number"), usd.get("accountbankbankname"), usd.get("acctpropertyname"), usd.get("accttype"),
                usd.get("acctstyle"), usd.get("currencyname"), usd.get("datasource")));
        assertNull(rows.get(4).get("number"));
    }

    @Test
    void rangeKeepsTheOverlappingIntervalsWithDatesClampedToIt() throws Exception {
        // A one-day range keeps every account whose interval overlaps 12-10, and the first two
        // rows have both start and end dates clamped to that day.
        List<Map<String, Object>> rows = analysis("2026-12-10", "2026-12-10");
        assertEquals(List.of("6222000031", "6222000032", "6222000033", "6222000034"),
            column(rows, "number").stream().filter(n -> n != null).collect(Collectors.toList()));
        for (Map<String, Object> row : rows.subList(0, 2)) {
            assertEquals("2026-12-10", row.get("searchdate"));
            assertEquals("2026-12-10", row.get("enddate"));
        }
        // compareTo rather than equals, so a different scale such as 120000.00 still matches.
        assertEquals(0, new BigDecimal("120000").compareTo((BigDecimal) rows.get(0).get("originallstbalance")));
        assertEquals(0, new BigDecimal("10000").compareTo((BigDecimal) rows.get(1).get("originallstbalance")));
        assertEquals(List.of("基本存款账户", "收支户", "银企接口"),
            List.of(rows.get(0).get("acctstyle"), rows.get(0).get("accttype"), rows.get(0).get("datasource")));
    }

    private static List<Map<String, Object>> analysis(String start, String end) throws Exception {
        ReportView view = new ReportView(QING);
        // Clearing the org filter widens the query to every org the user may see.
        view.getModel().setValue("filter_org", null);
        view.getModel().setValue("filter_startbizdate", BankBalanceExample.date(start));
        view.getModel().setValue("filter_endbizdate", BankBalanceExample.date(end));
        // The supplier puts the refusal messages into the failure text.
        assertTrue(view.query(), () -> view.getMessages().toString());
        QingData data = ((IFrame) view.getControl("qinganalysisap")).getQingData();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object[] values : data.getRows()) {
            Map<String, Object> row = new HashMap<>();
            // The data index maps each column name to its position in the row arrays.
            data.getDataindex().forEach((key, index) -> row.put(key, values[index]));
            rows.add(row);
        }
        return rows;
    }

    private static List<Object> column(List<Map<String, Object>> rows, String key) {
        return rows.stream().map(row -> row.get(key)).collect(Collectors.toList());
    }

    private static String day(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
    }
}
