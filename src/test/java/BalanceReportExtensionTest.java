/*
 * Checks that an IBalanceReportInterface extension loaded by the host changes the daily report:
 * its account filter keeps only accounts of bank 21, and its field list adds the bank number as
 * column banknumber. The static flag is set after the sample is saved and cleared after each test,
 * so outside this test the extension returns null from both methods.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.sdk.tmc.bei.extpoint.balance.IBalanceReportInterface;

/** An extension of IBalanceReportInterface replaces the account filter and adds account columns. */
class BalanceReportExtensionTest extends ReportTestSupport {

    // Registered in META-INF/services; it answers only while this test runs.
    public static class Extension implements IBalanceReportInterface {

        static boolean active;

        @Override
        public QFilter getAccountFilter(QFilter qFilter) {
            return active ? new QFilter("bank", "=", 21L) : null;
        }

        @Override
        public String getAccountFields() {
            return active ? "bank.number banknumber" : null;
        }
    }

    @BeforeEach
    void activate() throws Exception {
        saveSample();
        Extension.active = true;
    }

    @AfterEach
    void deactivate() {
        Extension.active = false;
    }

    @Test
    void extensionReplacesTheAccountFilterAndAddsAccountColumns() throws Exception {
        // Under org view 8, which covers all companies, only 6222000031 and 6222000033 remain,
        // both in bank 21; the 6222 prefix picks account rows out of the org rows.
        Map<String, Row> tree = tree(dailyQuery("2026-12-10", null, "filter_queryway", "orgview", "filter_orgview", 8L));
        assertEquals(List.of("6222000031", "6222000033"), tree.keySet().stream().filter(key -> key.startsWith("6222")).toList());
        assertEquals("B01", tree.get("6222000033").getString("banknumber"));
    }
}
