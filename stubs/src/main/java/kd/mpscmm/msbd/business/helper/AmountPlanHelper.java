package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;

/**
 * Stand-in for the master-data module's amount plan (pay plan) calculation. The context maps the
 * plan's names to the bill's fields: "entrynum" the plan entry, "totalallamount" the total,
 * "ispayrate" whether rows are given by rate, "rate" and "amount" the row fields, "changetype" the
 * row change type (cancelled rows are left out) and "settlecurrency" the currency whose amount
 * precision rounds. By rate, each amount is total x rate / 100; by amount, each rate is
 * amount / total x 100.
 */
public class AmountPlanHelper {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    public static void calAmountPlanForDynamicObject(CommonContext context, DynamicObject bill) {
        Map<String, String> mapping = context.getProperytMapping();
        String totalField = mapping.getOrDefault("totalallamount", "totalallamount");
        BigDecimal total = bill.getBigDecimal(totalField);
        DynamicObject currency = bill.getDynamicObject(mapping.getOrDefault("settlecurrency", "settlecurrency"));
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        boolean byRate = bill.getBoolean(mapping.getOrDefault("ispayrate", "ispayrate"));
        String rateField = mapping.getOrDefault("rate", "payrate");
        String amountField = mapping.getOrDefault("amount", "payamount");
        String changeTypeField = mapping.get("changetype");
        for (DynamicObject row : bill.getDynamicObjectCollection(mapping.getOrDefault("entrynum", "payentry"))) {
            if (changeTypeField != null && ChangeTypeEnum.isCancel(row.getString(changeTypeField))) {
                continue;
            }
            if (byRate) {
                row.set(amountField, total.multiply(row.getBigDecimal(rateField))
                        .divide(HUNDRED, precision, RoundingMode.HALF_UP));
            } else if (total.signum() != 0) {
                row.set(rateField, row.getBigDecimal(amountField).multiply(HUNDRED)
                        .divide(total, 4, RoundingMode.HALF_UP));
            }
        }
    }

    public static void calAmountPlanForView(CommonContext context, IFormView view) {
        calAmountPlanForDynamicObject(context, view.getModel().getDataEntity());
    }
}
