/*
 * Prints the daily balance report through PrintEntry with the classic and the new template, and
 * compares the text line by line: a head line with the report currency and unit, then one line per
 * report row. print splits the engine's output at newlines, and the tests build their views with
 * dailyQuery from ReportTestSupport.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.PrintEntry;

/** Print of the daily balance report on the classic and the new print engine. */
class DailyBalancePrintTest extends ReportTestSupport {

    private static final String[] TEMPLATES = {"bei_dailybalance_print", "bei_dailybalance_printnew"};

    @BeforeEach
    void sample() throws Exception {
        saveSample();
    }

    @Test
    void classicEnginePrintsTheHeadAndOneRowPerReportRow() throws Exception {
        // At unit 1000 the 150000 balance prints as ¥150.00. The dollar account prints its own
        // amounts in dollars and its report amounts in yuan. The subtotal adds report amounts
        // only: 150 + 72 = 222, 140 + 72 = 212, 120 + 72 = 192. With org 100 alone the total
        // equals the subtotal.
        List<String> lines = print(TEMPLATES[0], dailyQuery("2026-12-10", "1000", "filter_org", new Object[] {100L}));
        assertEquals(List.of("table_head: reportcurrency=报告币:人民币 | currencyunit=统计单位：千元",
            "table_field: companyname=华南资金中心 | number=6222000031 | acctname=华南资金中心 | currencyname=人民币 | accttype=收支户"
                + " | acctstyle=基本存款账户 | originalamount=¥150.00 | reportamount=¥150.00 | originalvalibalance=¥140.00"
                + " | reportvalibalance=¥140.00 | originallstbalance=¥120.00 | reportlstbalance=¥120.00 | datasource=银企接口"
                + " | searchdate=2026-12-10",
            "table_field: companyname=华南资金中心 | number=6222000032 | acctname=华南资金中心 | currencyname=美元 | accttype=收入户"
                + " | acctstyle=经常项目外汇账户 | originalamount=$10.00 | reportamount=¥72.00 | originalvalibalance=$10.00"
                + " | reportvalibalance=¥72.00 | originallstbalance=$10.00 | reportlstbalance=¥72.00 | datasource="
                + " | searchdate=2026-12-10",
            "table_field: companyname=华南资金中心小计 | number= | acctname= | currencyname= | accttype= | acctstyle="
                + " | originalamount= | reportamount=¥222.00 | originalvalibalance= | reportvalibalance=¥212.00"
                + " | originallstbalance= | reportlstbalance=¥192.00 | datasource= | searchdate=",
            "table_field: companyname=总计 | number= | acctname= | currencyname= | accttype= | acctstyle="
                + " | originalamount= | reportamount=¥222.00 | originalvalibalance= | reportvalibalance=¥212.00"
                + " | originallstbalance= | reportlstbalance=¥192.00 | datasource= | searchdate="), lines);
    }

    @Test
    void newEnginePrintsTheSameFromTheOpenReportView() throws Exception {
        ReportView view = dailyQuery("2026-12-10", "10000", "filter_queryway", "orgview", "filter_orgview", 8L);
        List<String> lines = print(TEMPLATES[1], view);
        assertEquals("table_head: reportcurrency=报告币:人民币 | currencyunit=统计单位：万元", lines.get(0));
        // The classic print of the same open view must give the same row lines; the head is
        // checked on its own above.
        List<String> classic = print(TEMPLATES[0], view);
        assertEquals(classic.subList(1, classic.size()), lines.subList(1, lines.size()));
        assertEquals("table_field: companyname=总计 | number= | acctname= | currencyname= | accttype= | acctstyle="
            + " | originalamount= | reportamount=¥30.20 | originalvalibalance= | reportvalibalance=¥29.20"
            + " | originallstbalance= | reportlstbalance=¥27.00 | datasource= | searchdate=", lines.get(8));
    }

    @Test
    void zeroPrintsAs0AmountsTakeTheirCurrencysPrecisionAndUnknownCodesPrintEmpty() throws Exception {
        login(1004L, 104L);
        for (String template : TEMPLATES) {
            String account = print(template, dailyQuery("2026-12-10", null)).get(1);
            assertEquals("table_field: companyname=欧洲公司 | number=6222000035 | acctname=欧洲公司 | currencyname=欧元"
                + " | accttype=收入户 | acctstyle= | originalamount=0 | reportamount=0 | originalvalibalance=€1,235"
                + " | reportvalibalance=¥9,259.20 | originallstbalance=€1,000,000 | reportlstbalance=¥7,500,000.00"
                + " | datasource=系统修复 | searchdate=2026-12-10", account, template);
        }
    }

    private static List<String> print(String template, ReportView view) {
        return List.of(PrintEntry.print(template, view).split("\n"));
    }
}
