/*
 * Derives currency data from an org's cash management init record: its currency serves as the
 * org's standard currency, and its rate table as the source of exchange rates into a target
 * currency. Both lookups go through getCashMgtInit, so an org with no init record has no standard
 * currency and gets only same-currency rates.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资金业务基础数据帮助类
 */
public class TmcBusinessBaseHelper {

    /**
     * 组织的本位币（现金管理初始化的币别）
     */
    public static DynamicObject getStandardCurrency(Long orgId) {
        DynamicObject cashInit = getCashMgtInit(orgId);
        return cashInit == null ? null : cashInit.getDynamicObject("currency");
    }

    /**
     * 各币别折算为目标币的汇率：列 tarcurrency（原币）、rate（原币金额乘以汇率即目标币金额）。
     * 同币别汇率为1，其余取组织汇率表中生效日不晚于date的最新汇率；无汇率的币别没有行。
     * @param isStrict 只用到false：无汇率不报错
     */
    public static DataSet getExChangeDataSet(List<Long> currencyIds, Long tarCurrencyId, Long orgId, Date date,
        boolean isStrict) {
        RowMeta rowMeta = new RowMeta(new String[] {"tarcurrency", "rate"},
            new DataType[] {DataType.LongType, DataType.BigDecimalType});
        DataSetBuilder builder = Algo.create("TmcBusinessBaseHelper").createDataSetBuilder(rowMeta);
        DynamicObject cashInit = getCashMgtInit(orgId);
        for (Long currencyId : currencyIds) {
            // The same currency needs no lookup: its rate is 1 even when the org has no init
            // record.
            BigDecimal rate = currencyId.equals(tarCurrencyId) ? BigDecimal.ONE : null;
            if (rate == null && cashInit != null) {
                // Selects rates of the org's table from the currency to the target, effective on
                // or before date, newest first. In the example, USD to CNY has 7.10 and a later
                // 7.20: from the later rate's day onward both match and 7.20 comes first; between
                // the two days only 7.10 matches.
                QFilter filter = new QFilter("exratetable", "=", cashInit.get("exratetable"))
                    .and("currency", "=", currencyId).and("tocurrency", "=", tarCurrencyId).and("effectdate", "<=", date);
                DynamicObjectCollection rates = QueryServiceHelper.query("TmcBusinessBaseHelper", "bd_exrate", "rate",
                    filter.toArray(), "effectdate desc");
                rate = rates.isEmpty() ? null : (BigDecimal) rates.get(0).get("rate");
            }
            if (rate != null) {
                builder.append(new Object[] {currencyId, rate});
            }
        }
        return builder.build();
    }

    private static DynamicObject getCashMgtInit(Long orgId) {
        // Returns the first loaded record for the org, or null when there is none.
        DynamicObject[] cashInits = BusinessDataServiceHelper.load("cas_cashmgtinit", new QFilter("org", "=", orgId).toArray());
        return cashInits.length == 0 ? null : cashInits[0];
    }
}
