/*
 * Resolves the currency settings for a bill and looks up exchange rates. get4P takes the bill's
 * own values and fills any gaps from the bill's org through getCurrencyAndExRateTable. It then
 * asks getExchangeRateMap for a rate from the settlement currency to the local currency, to fill
 * in the exchange rate and the exchange type. getExRate reuses the same lookup and inverts the
 * rate when the requested exchange type differs from the table's quote type.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.conm.enums.ExChangeTypeEnum;

/**
 * 币别汇率帮助类。组织的本位币、汇率表取组织（bos_org）的 currency、exratetable；
 * 汇率取汇率表（bd_exrate）中原币到本位币、生效日期不晚于汇率日期的最新一条。
 */
public class CurrencyHelper {

    /**
     * 单据的本位币、结算币、汇率表、汇率日期、汇率及换算方式，单据未填时取组织的默认值
     */
    public static Map<String, Object> get4P(DynamicObject bill) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject exRateTable = bill.getDynamicObject("exratetable");
        // Null when the bill has no org or the org is not found; in that case neither currency nor
        // rate table can be filled from the org.
        Map<String, Long> orgCurrency = org == null ? null : getCurrencyAndExRateTable((Long) org.getPkValue());
        // Each org default is used only when the bill's own field is empty.
        if (currency == null && orgCurrency != null) {
            currency = BusinessDataServiceHelper.loadSingleFromCache(orgCurrency.get("baseCurrencyID"), "bd_currency");
        }
        if (exRateTable == null && orgCurrency != null) {
            exRateTable = BusinessDataServiceHelper.loadSingleFromCache(orgCurrency.get("exchangeRateTableID"),
                    "bd_exratetable");
        }
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        // Without a settlement currency the local currency is used. A bill with only a local
        // currency then finds a rate of 1 below.
        if (settleCurrency == null) {
            settleCurrency = currency;
        }
        Date exRateDate = bill.getDate("exratedate");
        // The date falls back to the bill's business time, then to the current time.
        if (exRateDate == null) {
            exRateDate = bill.getDate("biztime") == null ? new Date() : bill.getDate("biztime");
        }
        BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
        String exchangeType = bill.getString("exchangetype");
        // The rate is looked up only when all three values are present; the source is the
        // settlement currency and the target is the local currency.
        if (settleCurrency != null && currency != null && exRateTable != null) {
            Map<String, Object> rate = getExchangeRateMap((Long) settleCurrency.getPkValue(),
                    (Long) currency.getPkValue(), (Long) exRateTable.getPkValue(), exRateDate);
            if (!rate.isEmpty()) {
                // A non-zero rate already on the bill is kept, and only a zero rate is replaced by
                // the looked-up rate.
                if (exChangeRate.signum() == 0) {
                    exChangeRate = (BigDecimal) rate.get("exchangeRate");
                }
                // The type is filled only when empty. An indirect quote gives INDIRECTRATE;
                // otherwise DIRECTRATE is used, which includes the same-currency case with rate 1.
                if (exchangeType == null || exchangeType.isEmpty()) {
                    exchangeType = (Boolean) rate.get("quoteType") ? ExChangeTypeEnum.INDIRECTRATE.getValue()
                            : ExChangeTypeEnum.DIRECTRATE.getValue();
                }
            }
        }
        // The result keys repeat the bill's field names, so callers can copy each entry back into
        // the field of the same name.
        result.put("currency", currency);
        result.put("settlecurrency", settleCurrency);
        result.put("exratetable", exRateTable);
        result.put("exratedate", exRateDate);
        result.put("exchangerate", exChangeRate);
        result.put("exchangetype", exchangeType);
        return result;
    }

    /**
     * 原币到本位币的汇率：exchangeRate 汇率，quoteType 是否间接汇率；同币别为1，找不到时为空Map
     */
    public static Map<String, Object> getExchangeRateMap(long srcCurrencyId, long tgtCurrencyId, long exRateTableId,
            Date exRateDate) {
        Map<String, Object> result = new HashMap<>();
        // When both currencies are the same, the rate is 1 as a direct quote, without reading the
        // rate table.
        if (srcCurrencyId == tgtCurrencyId) {
            result.put("exchangeRate", BigDecimal.ONE);
            result.put("quoteType", Boolean.FALSE);
            return result;
        }
        DynamicObject latest = null;
        // Loads every rate in the table for this currency pair, then keeps the latest one that
        // applies on the given date.
        for (DynamicObject rate : BusinessDataServiceHelper.load("bd_exrate", "rate,effectdate,indirect", new QFilter[]{
                new QFilter("exratetable", "=", exRateTableId), new QFilter("srccurrency", "=", srcCurrencyId),
                new QFilter("tgtcurrency", "=", tgtCurrencyId)})) {
            Date effectDate = rate.getDate("effectdate");
            // A rate applies when no date was asked for, when the rate has no effective date, or
            // when its effective date is on or before the given date. For example, with rates
            // effective on day 1 and day 10 and an exchange rate date of day 5, only the day 1
            // rate applies.
            boolean effective = exRateDate == null || effectDate == null || !effectDate.after(exRateDate);
            // An applicable rate replaces the current choice when none is chosen yet, when the
            // chosen one has no effective date, or when its own effective date is strictly later.
            // With equal dates the rate loaded first stays chosen.
            if (effective && (latest == null || latest.getDate("effectdate") == null
                    || (effectDate != null && effectDate.after(latest.getDate("effectdate"))))) {
                latest = rate;
            }
        }
        // The map stays empty when no rate applies, and get4P and getExRate both check for that.
        if (latest != null) {
            result.put("exchangeRate", latest.getBigDecimal("rate"));
            result.put("quoteType", latest.getBoolean("indirect"));
        }
        return result;
    }

    /**
     * 按指定换算方式取汇率，汇率表的换算方式与之不同时取倒数；找不到时为空
     */
    public static BigDecimal getExRate(Long srcCurrencyId, Long tgtCurrencyId, Long exRateTableId, Date exRateDate,
            String exchangeType) {
        // Returns null when the lookup finds no rate.
        Map<String, Object> rate = getExchangeRateMap(srcCurrencyId, tgtCurrencyId, exRateTableId, exRateDate);
        if (rate.isEmpty()) {
            return null;
        }
        BigDecimal exchangeRate = (BigDecimal) rate.get("exchangeRate");
        // Only INDIRECTRATE asks for an indirect rate; any other value, including null, is treated
        // as a request for a direct rate.
        boolean indirect = ExChangeTypeEnum.INDIRECTRATE.getValue().equals(exchangeType);
        // When the requested type differs from the table's quote type, the rate is inverted to 10
        // decimal places with HALF_UP: 8 becomes 0.1250000000. A zero rate is left as zero.
        if (indirect != (Boolean) rate.get("quoteType") && exchangeRate.signum() != 0) {
            exchangeRate = BigDecimal.ONE.divide(exchangeRate, 10, RoundingMode.HALF_UP);
        }
        return exchangeRate;
    }

    /**
     * 组织的本位币（baseCurrencyID）与汇率表（exchangeRateTableID），组织不存在时为空
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        // Returns null when the org is not found by this id.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        if (org == null) {
            return null;
        }
        Map<String, Long> result = new HashMap<>();
        // Both ids are read with getLong from the org's currency and exratetable fields.
        result.put("baseCurrencyID", org.getLong("currency"));
        result.put("exchangeRateTableID", org.getLong("exratetable"));
        return result;
    }

    /**
     * 往来单位（供应商、客户）的结算方式
     */
    public static DynamicObject getSettletype(DynamicObject partner) {
        // A null partner gives null rather than failing.
        return partner == null ? null : partner.getDynamicObject("settlementtypeid");
    }
}
