/*
 * Works out the money figures of one bill entry row from its quantity, price or tax-inclusive
 * price, tax-rate percentage and discount setting, then converts tax, amount and tax-inclusive
 * amount into the local currency through getCurAmountByRate. setAmount does this on a form data
 * model row and writes the results back, while getAmount does the same arithmetic on a bill object
 * and returns the results in a map. getHeadAmount, changeTotalAmount with getBalance, and
 * calcTotalAmount keep the header totals in step with the rows; calcTotalAmount rebuilds them from
 * scratch and skips rows whose change type counts as cancelled. getProFiles, getContext and
 * getAmountPlan merge payment-plan field names into the CommonContext before AmountPlanHelper
 * computes the plan for a view.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.conm.enums.DiscountTypeEnum;
import kd.scmc.conm.enums.ExChangeTypeEnum;

public class AmountHelper {

    /**
     * Shared constants for the arithmetic below; BigDecimal values are immutable, so sharing them
     * is harmless.
     */
    private static final BigDecimal ZERO = BigDecimal.ZERO;

    private static final BigDecimal ONE = BigDecimal.ONE;
    /**
     * 过时接口
     * @param model
     * @param fieldName
     * @param newValue
     */
    @Deprecated
    public static void setExChangeRate(IDataModel model, String fieldName, Object newValue) {
        // Reads the current header values, then the switch swaps in newValue for the field named
        // by fieldName, so the rate is worked out as if the pending change were already applied.
        DynamicObject currency = (DynamicObject)model.getValue("currency");
        DynamicObject settleCurrency = (DynamicObject)model.getValue("settlecurrency");
        DynamicObject exRateTable = (DynamicObject)model.getValue("exratetable");
        Date bizTime = (Date)model.getValue("exratedate");
        String exchangeType = (String)model.getValue("exchangetype");
        switch (fieldName) {
            case "currency":
                currency = (DynamicObject)newValue;
                break;
            case "settlecurrency":
                settleCurrency = (DynamicObject)newValue;
                break;
            case "exratetable":
                exRateTable = (DynamicObject)newValue;
                break;
            case "exratedate":
                bizTime = (Date)newValue;
                break;
            default:
                break;
        }

        // A missing settlement currency, rate table or date clears the rate, but a missing
        // currency alone does not clear it; it only skips the lookup below.
        if (settleCurrency == null || exRateTable == null || bizTime == null) {
            model.setValue("exchangerate", null);
        }
        // If an exchange type is already set, the rate is fetched for that type. Otherwise the
        // lookup returns both a rate and a quote type, and the exchange type is derived from them.
        if (currency != null && settleCurrency != null && exRateTable != null && bizTime != null) {
            if (exchangeType != null) {
                model.setValue("exchangerate",
                        CurrencyHelper.getExRate((Long)settleCurrency.getPkValue(),
                                (Long)currency.getPkValue(), (Long)exRateTable.getPkValue(), bizTime, exchangeType));
            } else {
                Map<String, Object> exchangeRateMap =
                        CurrencyHelper.getExchangeRateMap((Long)settleCurrency.getPkValue(),
                                (Long)currency.getPkValue(), (Long)exRateTable.getPkValue(), bizTime);
                // A null or empty lookup result leaves both the rate and the exchange type as they
                // were.
                if (exchangeRateMap != null && exchangeRateMap.size() > 0) {
                    BigDecimal exchangeRate = (BigDecimal)exchangeRateMap.get("exchangeRate");
                    Boolean quoteType = (Boolean)exchangeRateMap.get("quoteType");
                    // A quote type of false selects the direct rate; true or a missing quote type
                    // selects the indirect rate.
                    if (quoteType != null && !quoteType) {
                        exchangeType = ExChangeTypeEnum.DIRECTRATE.getValue();
                    } else {
                        exchangeType = ExChangeTypeEnum.INDIRECTRATE.getValue();
                    }
                    model.setValue("exchangerate", exchangeRate);
                    model.setValue("exchangetype", exchangeType);
                }
            }
        }
    }

    /**
     * Passing false means a fixed discount is handled the same way as a unit discount, with
     * discountrate read as the per-unit discount.
     */
    public static void setAmount(IDataModel model, int rowIndex) {
        setAmount(model, rowIndex, Boolean.FALSE);
    }

    /**
     * Recomputes one row in the order price, discount, amounts, local amounts. Both istax and
     * isCalDiscountRate are unboxed, so neither may be null. A null qty fails in every branch that
     * multiplies by it.
     */
    public static void setAmount(IDataModel model, int rowIndex, Boolean isCalDiscountRate) {

        BigDecimal price = (BigDecimal)model.getValue("price", rowIndex);
        BigDecimal priceAndTax = (BigDecimal)model.getValue("priceandtax", rowIndex);
        BigDecimal qty = (BigDecimal)model.getValue("qty", rowIndex);
        BigDecimal taxRate = (BigDecimal)model.getValue("taxrate", rowIndex);
        BigDecimal hundred = new BigDecimal(100);
        // The rate is stored as a percentage, so 13 becomes 0.13. Dividing by 100 always
        // terminates, so the unscaled divide is exact; a missing rate counts as zero.
        if (taxRate != null) {
            taxRate = taxRate.divide(hundred);
        } else {
            taxRate = ZERO;
        }

        Boolean isTax = (Boolean)model.getValue("istax");
        BigDecimal discountAmount = ZERO;
        BigDecimal amountAndTax = ZERO;
        BigDecimal taxAmount = ZERO;
        BigDecimal amount = ZERO;

        // Amount precision comes from the settlement currency and falls back to 10 decimal places
        // when none is chosen.
        int precision = 10;
        DynamicObject settleCurrency = (DynamicObject)model.getValue("settlecurrency");
        if (settleCurrency != null) {
            precision = settleCurrency.getInt("amtprecision");
        }

        String discountType = (String)model.getValue("discounttype", rowIndex);
        BigDecimal discountRate = (BigDecimal)model.getValue("discountrate", rowIndex);

        // With isCalDiscountRate set, a fixed discount takes the row's discountamount as its
        // input, and the unit discount is later derived from it.
        if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {
            discountRate = BigDecimal.ZERO;
            discountAmount = (BigDecimal)model.getValue("discountamount", rowIndex);
        }

        // Three cases follow: tax-inclusive pricing with a nonzero tax-inclusive price;
        // tax-exclusive pricing with a nonzero price; otherwise both prices are zeroed and every
        // amount stays zero.
        if (isTax && priceAndTax != null && priceAndTax.compareTo(ZERO) != 0) {

            // The net price is recovered from the tax-inclusive price to 10 places, for example
            // 113 at 0.13 gives 100.
            price = priceAndTax.divide(ONE.add(taxRate), 10, RoundingMode.HALF_UP);

            if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {

                if (discountRate != null) {
                    // Turns the discount percentage into a fraction, so 10 becomes 0.1.
                    discountRate = discountRate.divide(hundred);
                }
                if (discountRate != null && priceAndTax != null) {
                    // Worked example: qty 10, tax-inclusive price 113 and 0.1 give a discount of
                    // 113. The total is then 1130 - 113 = 1017.
                    discountAmount = qty.multiply(priceAndTax).multiply(discountRate).setScale(precision, RoundingMode.HALF_UP);
                    // At a 100% discount the gross is rounded before the discount is subtracted.
                    // Both values then carry the same rounding, so the total comes out at exactly
                    // zero.
                    if (BigDecimal.ONE.compareTo(discountRate) == 0) {
                        amountAndTax = qty.multiply(priceAndTax).setScale(precision, RoundingMode.HALF_UP).subtract(discountAmount);
                    }else {
                        amountAndTax =
                            qty.multiply(priceAndTax).subtract(discountAmount).setScale(precision, RoundingMode.HALF_UP);
                    }
                }
            } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                || (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)  && !isCalDiscountRate)) {
                // Here discountrate holds a per-unit discount on the tax-inclusive price, for
                // example qty 10 and 3 give 30, and the total is 1130 - 30 = 1100.
                discountAmount = qty.multiply(discountRate).setScale(precision, RoundingMode.HALF_UP);
                if (priceAndTax != null) {
                    // When the unit discount equals the price, the gross is rounded first so the
                    // row nets to exactly zero.
                    if (priceAndTax.compareTo(discountRate) == 0) {
                        amountAndTax =
                            qty.multiply(priceAndTax).setScale(precision, RoundingMode.HALF_UP).subtract(discountAmount);
                    } else {
                        amountAndTax =
                            qty.multiply(priceAndTax).subtract(discountAmount).setScale(precision, RoundingMode.HALF_UP);
                    }
                }

            } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {
                // The discount amount taken from the row may be empty and is then treated as zero.
                if (discountAmount == null) {
                    discountAmount = BigDecimal.ZERO;
                }
                discountAmount = discountAmount.setScale(precision, RoundingMode.HALF_UP);
                // The unit discount is the total discount over qty, for example 30 / 10 = 3. It is
                // written back to the row, and it is skipped when qty is zero to avoid dividing by
                // zero.
                if (priceAndTax != null && qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
                    // 由折扣金额反算单位折扣并回写折扣字段
                    discountRate = discountAmount.divide(qty, 10, RoundingMode.HALF_UP);
                    amountAndTax = qty.multiply(priceAndTax).setScale(precision, RoundingMode.HALF_UP);
                    amountAndTax = amountAndTax.subtract(discountAmount);
                    model.beginInit();
                    model.setValue("discountrate", discountRate, rowIndex);
                    model.endInit();
                }
            }
            else {
                // With no recognised discount type, the total is just qty times the tax-inclusive
                // price.
                amountAndTax = qty.multiply(priceAndTax).setScale(precision, RoundingMode.HALF_UP);
            }

            // Tax is extracted from the tax-inclusive total, and the amount is what remains.
            // Example: 1130 at 0.13 gives 1130 / 1.13 * 0.13 = 130, leaving an amount of 1000.
            taxAmount = amountAndTax.divide(ONE.add(taxRate), 10, RoundingMode.HALF_UP).multiply(taxRate).setScale(precision, RoundingMode.HALF_UP);
            // The amount is taken as the remainder, so amount plus tax always equals the rounded
            // total exactly.
            amount = amountAndTax.subtract(taxAmount).setScale(precision, RoundingMode.HALF_UP);

            // Writes back only the derived price. The tax-inclusive price the user entered is left
            // unchanged.
            model.beginInit();
            model.setValue("price", price, rowIndex);
            model.endInit();

        } else if (!isTax && price != null && price.compareTo(ZERO) != 0) {

            // The tax-inclusive price is not rounded here, for example 100 at 0.13 gives 113.00.
            priceAndTax = price.multiply(ONE.add(taxRate));

            if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {

                if (discountRate != null) {
                    discountRate = discountRate.divide(hundred);
                    // The discount is measured on the tax-inclusive value and the amount on the
                    // net value. With qty 10, price 100 and 0.1, the discount is 10 × 113 × 0.1 =
                    // 113 and the amount is 900.
                    discountAmount = qty.multiply(priceAndTax).multiply(discountRate).setScale(precision, RoundingMode.HALF_UP);
                    amount = qty.multiply(price).multiply(ONE.subtract(discountRate)).setScale(precision, RoundingMode.HALF_UP);
                }

            } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                || (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)  && !isCalDiscountRate)) {

                // In tax-exclusive mode the unit discount is net, so the discount amount is
                // grossed up by tax. For example, qty 10 and 3 give 33.9, and the amount is 10 ×
                // (100 - 3) = 970.
                discountAmount =
                    qty.multiply(discountRate).multiply(ONE.add(taxRate)).setScale(precision, RoundingMode.HALF_UP);
                amount =
                    qty.multiply(price.subtract(discountRate)).setScale(precision, RoundingMode.HALF_UP);

            } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {

                if (discountAmount == null) {
                    discountAmount = BigDecimal.ZERO;
                }
                discountAmount = discountAmount.setScale(precision, RoundingMode.HALF_UP);
                if (price != null && qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {

                    // The net unit discount is derived from the tax-inclusive discount total, for
                    // example 33.9 / 10 = 3.39, then 3.39 / 1.13 = 3.
                    discountRate = discountAmount.divide(qty, 10, RoundingMode.HALF_UP).divide(ONE.add(taxRate), 10, RoundingMode.HALF_UP);
                    amount = qty.multiply(price.subtract(discountRate)).setScale(precision, RoundingMode.HALF_UP);
                    model.beginInit();
                    model.setValue("discountrate", discountRate, rowIndex);
                    model.endInit();
                }

            } else {
                amount = qty.multiply(price).setScale(precision, RoundingMode.HALF_UP);
            }
            // Tax is added on top of the net amount, for example 970 × 0.13 = 126.1, giving a
            // total of 1096.1.
            taxAmount = amount.multiply(taxRate).setScale(precision, RoundingMode.HALF_UP);
            amountAndTax = amount.add(taxAmount).setScale(precision, RoundingMode.HALF_UP);

            model.beginInit();
            model.setValue("priceandtax", priceAndTax, rowIndex);
            model.endInit();

        } else {
            // Neither price is usable, so both are reset to zero; the amounts keep their initial
            // zeros.
            priceAndTax = ZERO;
            price = ZERO;

            model.beginInit();
            model.setValue("priceandtax", priceAndTax, rowIndex);
            model.setValue("price", price, rowIndex);
            model.endInit();
        }

        // The discount amount is written inside a beginInit/endInit pair, like the prices above.
        // The three amount fields are set with plain setValue calls.
        model.beginInit();
        model.setValue("discountamount", discountAmount, rowIndex);
        model.endInit();
        model.setValue("amountandtax", amountAndTax, rowIndex);
        model.setValue("taxamount", taxAmount, rowIndex);
        model.setValue("amount", amount, rowIndex);

        // Local amounts use the precision of the currency field, which defaults to 10 places.
        DynamicObject currencyObj = (DynamicObject)model.getValue("currency");

        int currencyPrecision = 10;

        if (currencyObj != null) {
            currencyPrecision = currencyObj.getInt("amtprecision");
        }

        BigDecimal exChangeRate = (BigDecimal)model.getValue("exchangerate");

        String exchangeType = (String)model.getValue("exchangetype");
        BigDecimal curTaxAmount = ZERO;
        BigDecimal curAmountAndTax = ZERO;
        BigDecimal curAmount = ZERO;
        // A missing or zero exchange rate leaves all three local amounts at zero.
        if (exChangeRate != null && exChangeRate.compareTo(ZERO) != 0) {
            curTaxAmount = getCurAmountByRate(taxAmount, exChangeRate, currencyPrecision, exchangeType);

            // One figure is converted and the other is derived, so local amount plus local tax
            // always equals the local total. The converted figure is the total when prices include
            // tax and the amount otherwise.
            if (isTax) {
                curAmountAndTax = getCurAmountByRate(amountAndTax, exChangeRate, currencyPrecision, exchangeType);
                curAmount = curAmountAndTax.subtract(curTaxAmount);
            } else {
                curAmount = getCurAmountByRate(amount, exChangeRate, currencyPrecision, exchangeType);
                curAmountAndTax = curAmount.add(curTaxAmount);
            }
        }
        model.setValue("curamountandtax", curAmountAndTax, rowIndex);
        model.setValue("curtaxamount", curTaxAmount, rowIndex);
        model.setValue("curamount", curAmount, rowIndex);

    }

    /**
     * Runs the same arithmetic as setAmount but only reads the bill and row, returning the results
     * keyed by field name. It returns null when either the bill or the row is missing.
     */
    public static Map<String, BigDecimal> getAmount(DynamicObject bill, DynamicObject entryRow) {
        if (entryRow == null || bill == null) {
            return null;
        }
        BigDecimal qty = entryRow.getBigDecimal("qty");
        BigDecimal price = entryRow.getBigDecimal("price");
        BigDecimal priceAndTax = entryRow.getBigDecimal("priceandtax");
        BigDecimal taxRate = entryRow.getBigDecimal("taxrate");
        String discountType = entryRow.getString("discounttype");
        BigDecimal discountRate = entryRow.getBigDecimal("discountrate");
        boolean isTax = bill.getBoolean("istax");

        // The returned map supplies the settlement currency, currency, exchange rate and exchange
        // type read below.
        Map<String, Object> res4P = CurrencyHelper.get4P(bill);

        DynamicObject settleCurrency = (DynamicObject)res4P.get("settlecurrency");
        // 结算币精度
        int settlePrecision = settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision");
        // Prices are always kept to 10 places, whatever the currency.
        int settlePricePrecision = 10;
        Map<String, BigDecimal> map = new HashMap<>();

        BigDecimal amount = ZERO;
        BigDecimal taxAmount = ZERO;
        BigDecimal discountAmount = ZERO;
        BigDecimal amountAndTax = ZERO;
        BigDecimal hundred = new BigDecimal(100);

        // The tax rate is turned into a fraction and fixed at 10 places, so 13 becomes
        // 0.1300000000.
        taxRate = taxRate == null ? ZERO : taxRate.divide(hundred).setScale(10, RoundingMode.HALF_UP);

        // A missing or zero qty leaves every amount at zero and returns the prices as they were
        // read.
        if (qty == null || qty.compareTo(ZERO) == 0) {
        } else if (discountRate == null || StringUtils.isEmpty(discountType) || discountType.equals(DiscountTypeEnum.NULL.getValue())
            || discountRate.compareTo(ZERO) == 0) {

            // No discount applies here: a missing or zero discount value, or an empty or NULL
            // discount type. These are the plain tax-inclusive formulas, for example qty 10 at 113
            // gives a total of 1130, tax of 130 and an amount of 1000.
            if (isTax && priceAndTax != null && priceAndTax.compareTo(ZERO) != 0) {
                price = priceAndTax.divide(ONE.add(taxRate), settlePricePrecision, RoundingMode.HALF_UP);
                // 含税金额
                amountAndTax = qty.multiply(priceAndTax).setScale(settlePrecision, RoundingMode.HALF_UP);
                taxAmount =
                    amountAndTax.divide(ONE.add(taxRate), 10, RoundingMode.HALF_UP).multiply(taxRate).setScale(settlePrecision, RoundingMode.HALF_UP);
                amount = amountAndTax.subtract(taxAmount).setScale(settlePrecision, RoundingMode.HALF_UP);

            } else if (price != null && price.compareTo(ZERO) != 0) {
                // Unlike setAmount, the tax-inclusive price is rounded to the 10-place price
                // precision.
                priceAndTax = price.multiply(ONE.add(taxRate)).setScale(settlePricePrecision, RoundingMode.HALF_UP);

                amount = qty.multiply(price).setScale(settlePrecision, RoundingMode.HALF_UP);
                taxAmount = amount.multiply(taxRate).setScale(settlePrecision, RoundingMode.HALF_UP);
                amountAndTax = amount.add(taxAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
            }
        } else {

            if (isTax && priceAndTax != null && priceAndTax.compareTo(ZERO) != 0) {

                price = priceAndTax.divide(ONE.add(taxRate), settlePricePrecision, RoundingMode.HALF_UP);

                // If the discount type matches none of the branches below, the total stays zero,
                // so tax and amount come out as zero too.
                if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
                    // The fraction is fixed at 10 places, so 12.5 becomes 0.1250000000.
                    discountRate = discountRate.divide(hundred).setScale(10, RoundingMode.HALF_UP);
                    discountAmount = qty.multiply(priceAndTax).multiply(discountRate).setScale(settlePrecision, RoundingMode.HALF_UP);
                    if (BigDecimal.ONE.compareTo(discountRate) == 0) {
                        amountAndTax = qty.multiply(priceAndTax).setScale(settlePrecision, RoundingMode.HALF_UP).subtract(discountAmount);
                    }else {
                        amountAndTax =
                            qty.multiply(priceAndTax).subtract(discountAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
                    }
                } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
                    discountAmount = qty.multiply(discountRate).setScale(settlePrecision, RoundingMode.HALF_UP);
                    // The branch condition already guarantees a non-null tax-inclusive price, so
                    // no null check is needed.
                    if (priceAndTax.compareTo(discountRate) == 0) {
                        amountAndTax =
                            qty.multiply(priceAndTax).setScale(settlePrecision, RoundingMode.HALF_UP).subtract(discountAmount);
                    } else {
                        amountAndTax =
                            qty.multiply(priceAndTax).subtract(discountAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
                    }
                }

                taxAmount = amountAndTax.divide(ONE.add(taxRate), 10, RoundingMode.HALF_UP).multiply(taxRate).setScale(settlePrecision, RoundingMode.HALF_UP);

                amount = amountAndTax.subtract(taxAmount).setScale(settlePrecision, RoundingMode.HALF_UP);

            } else if (price != null && price.compareTo(ZERO) != 0) {

                priceAndTax = price.multiply(ONE.add(taxRate)).setScale(settlePricePrecision, RoundingMode.HALF_UP);

                if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
                    // In tax-exclusive mode the percentage is divided with an explicit 10-place
                    // scale.
                    discountRate = discountRate.divide(hundred, 10, RoundingMode.HALF_UP);
                    discountAmount = qty.multiply(priceAndTax).multiply(discountRate).setScale(settlePrecision, RoundingMode.HALF_UP);

                    // The gross is rounded before the discount is applied, for example qty 10 at
                    // 100 gives 1000, and 1000 × 0.9 gives 900.
                    amount = qty.multiply(price).setScale(settlePrecision, RoundingMode.HALF_UP).multiply(ONE.subtract(discountRate)).setScale(settlePrecision, RoundingMode.HALF_UP);

                } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
                    // The unit discount is net, so its total is grossed up by tax, for example 10
                    // × 3 × 1.13 = 33.9.
                    discountAmount = qty.multiply(discountRate).multiply(ONE.add(taxRate)).setScale(settlePrecision, RoundingMode.HALF_UP);
                    amount =
                        qty.multiply(price.subtract(discountRate)).setScale(settlePrecision, RoundingMode.HALF_UP);
                }
                // Tax is added on the net amount. If the discount type matched neither branch
                // above, the amount is still zero.
                taxAmount = amount.multiply(taxRate).setScale(settlePrecision, RoundingMode.HALF_UP);
                amountAndTax = amount.add(taxAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
            }
        }

        // Converts to local currency the same way as setAmount, using the values from the 4P map.
        BigDecimal exChangeRate = (BigDecimal)res4P.get("exchangerate");
        DynamicObject currency = (DynamicObject)res4P.get("currency");
        String exchangeType = (String)res4P.get("exchangetype");

        BigDecimal curAmount = BigDecimal.ZERO;
        BigDecimal curTaxAmount = BigDecimal.ZERO;
        BigDecimal curAmountAndTax = BigDecimal.ZERO;

        int currencyPrecision = 10;

        if (currency != null) {
            currencyPrecision = currency.getInt("amtprecision");
        }
        if (exChangeRate != null && exChangeRate.compareTo(ZERO) != 0) {
            curTaxAmount =
                getCurAmountByRate(taxAmount, exChangeRate, currencyPrecision, exchangeType);

            if (isTax) {
                curAmountAndTax =
                    getCurAmountByRate(amountAndTax, exChangeRate, currencyPrecision, exchangeType);
                curAmount = curAmountAndTax.subtract(curTaxAmount);
            } else {
                curAmount = getCurAmountByRate(amount, exChangeRate, currencyPrecision, exchangeType);
                curAmountAndTax = curAmount.add(curTaxAmount);
            }
        }

        map.put("curamount", curAmount);
        map.put("curtaxamount", curTaxAmount);
        map.put("curamountandtax", curAmountAndTax);
        map.put("price", price);
        map.put("priceandtax", priceAndTax);
        map.put("discountamount", discountAmount);
        map.put("amount", amount);
        map.put("taxamount", taxAmount);
        map.put("amountandtax", amountAndTax);
        return map;
    }

    /**
     * Moves the header totals by the chosen rows, weighted by sign. A sign of 1 takes rows out and
     * -1 adds them, for example a total of 1000, a row of 200 and sign 1 give 800. The header
     * totals and row values must be non-null, and each index must lie within billentry.
     */
    public static Map<String, BigDecimal> getHeadAmount(DynamicObject bill, int[] rowIndexs, BigDecimal sign) {
        BigDecimal totalTaxAmount = bill.getBigDecimal("totaltaxamount");
        BigDecimal totalAmount = bill.getBigDecimal("totalamount");
        BigDecimal totalAllAmount = bill.getBigDecimal("totalallamount");

        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

        for (int seq : rowIndexs) {
            DynamicObject row = entrys.get(seq);
            BigDecimal taxAmount = row.getBigDecimal("taxamount");
            BigDecimal amount = row.getBigDecimal("amount");
            BigDecimal amountAndTax = row.getBigDecimal("amountandtax");
            totalTaxAmount = totalTaxAmount.subtract(taxAmount.multiply(sign));
            totalAmount = totalAmount.subtract(amount.multiply(sign));
            totalAllAmount = totalAllAmount.subtract(amountAndTax.multiply(sign));
        }
        Map<String, BigDecimal> map = new HashMap<>();
        map.put("totalamount", totalAmount);
        map.put("totalallamount", totalAllAmount);
        map.put("totaltaxamount", totalTaxAmount);
        return map;
    }

    /**
     * Shifts a header total by how much one field changed, for example 500, a change from 100 to
     * 150 gives 550. The header value must not be null.
     */
    public static void changeTotalAmount(ChangeData data, IDataModel model, String headFieldName) {

        BigDecimal balance = AmountHelper.getBalance(data);
        BigDecimal origin = (BigDecimal)model.getValue(headFieldName);
        origin = origin.add(balance);
        model.setValue(headFieldName, origin);
    }

    /**
     * 获取一个数字变化差值
     * @param changeData 变化参数
     * @return 两者差返回
     */
    public static BigDecimal getBalance(ChangeData changeData) {
        // A missing old or new value counts as zero, so a newly filled field adds its whole value.
        BigDecimal newAmount = BigDecimal.ZERO;
        BigDecimal oldAmount = BigDecimal.ZERO;
        if (changeData.getNewValue() != null) {
            newAmount = (BigDecimal)changeData.getNewValue();
        }
        if (changeData.getOldValue() != null) {
            oldAmount = (BigDecimal)changeData.getOldValue();
        }
        return newAmount.subtract(oldAmount);
    }

    /**
     * 获取付款安排分录和关联单据界面对应的字段的映射关系
     * @return 映射表
     */
    public static Map<String, String> getProFiles() {
        // Each pair links a name used by the CommonContext property mapping to a field on this
        // bill, for example the plan amount is linked to payamount.
        HashMap<String, String> proFilesMap = new HashMap<>();
        proFilesMap.put("entrynum", "payentry");
        proFilesMap.put("totalallamount", "totalallamount");
        proFilesMap.put("amount", "payamount");
        proFilesMap.put("rate", "payrate");
        proFilesMap.put("settlecurrency", "settlecurrency");
        proFilesMap.put("ispayrate", "ispayrate");
        proFilesMap.put("changetype", "payentrychangetype");
        return proFilesMap;
    }

    /**
     * 获取合并了付款安排字段映射的 CommonContext
     * @return 上下文
     */
    public static CommonContext getContext() {
        // The pairs are put into the map returned by getProperytMapping, and they replace any
        // entries with the same keys.
        Map<String, String> proFilesMap = AmountHelper.getProFiles();
        CommonContext context = CommonContext.get();
        Map<String, String> propertyMapping = context.getProperytMapping();
        propertyMapping.putAll(proFilesMap);
        return context;
    }

    /**
     * 计算界面上的付款安排
     * @param view 当页
     */
    public static void getAmountPlan(IFormView view) {
        // 动态生成映射
        CommonContext context = AmountHelper.getContext();
        // getContext must run first, so the plan calculation sees the merged field mapping.
        AmountPlanHelper.calAmountPlanForView(context, view);
    }

    /**
     * 根据标准汇率计算本位币金额
     *
     * @param amount            原币金额
     * @param exChangeRate      标准汇率
     * @param currencyPrecision 本位币精度
     * @param exChangeType      汇率类型
     * @return 本位币金额
     */
    public static BigDecimal getCurAmountByRate(BigDecimal amount, BigDecimal exChangeRate, int currencyPrecision,
        String exChangeType) {
        // Returns zero for a missing amount or for a missing or zero rate. For example, 100 at a
        // rate of 7 to 2 places gives 14.29 when the rate is indirect and 700.00 otherwise,
        // including when no exchange type is given.
        BigDecimal curAmount = BigDecimal.ZERO;
        if (amount == null) {
            return curAmount;
        }
        if (exChangeRate != null && exChangeRate.compareTo(BigDecimal.ZERO) != 0) {
            if (exChangeType != null && ExChangeTypeEnum.INDIRECTRATE.getValue().equals(exChangeType)) {
                curAmount = amount.divide(exChangeRate, currencyPrecision, RoundingMode.HALF_UP);
            } else {
                curAmount = amount.multiply(exChangeRate).setScale(currencyPrecision, RoundingMode.HALF_UP);
            }
        } else {
            return curAmount;
        }
        return curAmount;
    }

    /**
     * 修改字段名为取消的，金额汇总到单据头时，不被累计计算的
     *
     * @param bill
     * @param changeTypeField
     * @return
     */
    public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill, String changeTypeField) {

        // Maps each header total field to the entry field it sums.
        Map<String, String> fieldMapping = new HashMap<>(8);
        fieldMapping.put("totalamount", "amount");
        fieldMapping.put("totaltaxamount", "taxamount");
        fieldMapping.put("totalallamount", "amountandtax");
        fieldMapping.put("curtotalamount", "curamount");
        fieldMapping.put("curtotalallamount", "curamountandtax");

        return calcTotalAmount(bill, fieldMapping, changeTypeField);

    }

    private static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill, Map<String, String> fieldMapping,
        String changeTypeField) {

        Map<String, BigDecimal> calcResult = new HashMap<>(8);

        DynamicObjectType billType = bill.getDynamicObjectType();
        // Keeps only the header fields that exist on this bill type. Every remaining total starts
        // at zero, so the result always has a key for each one, even with no rows.
        Map<String, String> filteredMapping = mappingFilter(billType, fieldMapping);

        if (filteredMapping.isEmpty()) {
            // 单据头找不到对应的字段
            return calcResult;
        }
        filteredMapping.keySet().forEach(headField -> calcResult.put(headField, BigDecimal.ZERO));

        DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
        if (entry == null || entry.isEmpty()) {
            // 没有分录对象
            return calcResult;
        }

        // Property lookups use the first row's type, which assumes all rows share it.
        DynamicObjectType entryType = entry.get(0).getDynamicObjectType();
        Map<String, DynamicProperty> entryFieldProperties = getEntryFieldProperties(entryType, filteredMapping);
        if (entryFieldProperties.isEmpty()) {
            return calcResult;
        }

        // If the change-type field is not on the entry, no row is skipped.
        DynamicProperty changeTypeProp = entryType.getProperty(changeTypeField);
        for (DynamicObject row : entry) {
            if (changeTypeProp != null &&
                ChangeTypeEnum.isCancel((String)changeTypeProp.getValueFast(row))) {
                continue;
            }

            for (Entry<String, DynamicProperty> propertyEntry : entryFieldProperties.entrySet()) {
                String headKey = propertyEntry.getKey();
                // Adds each kept row's value to its header total, through
                // BigDecimalUtil.getNotNull.
                calcResult.put(headKey,
                    calcResult.get(headKey).add(BigDecimalUtil.getNotNull(propertyEntry.getValue().getValueFast(row))));
            }
        }

        return calcResult;
    }

    /**
     * Drops each pair whose header field is not a property of the bill type.
     */
    private static Map<String, String> mappingFilter(DynamicObjectType billType, Map<String, String> fieldMapping) {
        Map<String, String> filteredMapping = new HashMap<>(8);
        for (Entry<String, String> entry : fieldMapping.entrySet()) {
            String key = entry.getKey();
            if (billType.getProperty(key) != null) {
                filteredMapping.put(key, entry.getValue());
            }
        }
        return filteredMapping;
    }

    /**
     * Looks up each entry field once, so the row loop can read values through the cached
     * properties. A header field whose entry field is missing is left out, and its total stays
     * zero.
     */
    private static Map<String, DynamicProperty> getEntryFieldProperties(DynamicObjectType entryType,
        Map<String, String> filteredMapping) {
        Map<String, DynamicProperty> entryFieldProperties = new HashMap<>(8);
        for (Entry<String, String> entry : filteredMapping.entrySet()) {
            DynamicProperty property = entryType.getProperty(entry.getValue());
            if (property != null) {
                entryFieldProperties.put(entry.getKey(), property);
            }
        }
        return entryFieldProperties;
    }
}
