package kd.sdk.tmc.bei.extpoint.balance;

import kd.bos.orm.query.QFilter;

/**
 * 余额报表扩展点：由扩展插件实现
 */
public interface IBalanceReportInterface {

    /**
     * @param qFilter 报表的银行账户过滤条件
     * @return 替换的账户过滤条件，为空时沿用报表条件
     */
    QFilter getAccountFilter(QFilter qFilter);

    /**
     * @return 追加的账户查询字段，以逗号分隔，为空时不追加
     */
    String getAccountFields();
}
