/*
 * Fills in defaults and derived values on purchase and sales contract bills, changing each bill in
 * place. completeBillInfo walks the bills and skips any without an org or a resolvable bill type.
 * On each remaining bill it runs, in a fixed order, the header status, base info, financial info,
 * entry and term steps. The order matters: the exchange-rate date falls back to the business time
 * set by the status step, and the entry step reads the exchange rate, currencies and sum flag set
 * by the two financial steps. A map created per call is shared by all bills to cache contract
 * types and bill-type categories, while each entry's prices and amounts come from getAmount
 * working on an AmountInfo holder.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.BillTypeHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.conm.enums.BizCancelStatusEnum;
import kd.scmc.conm.enums.BizCloseStatusEnum;
import kd.scmc.conm.enums.BizFreezeStatusEnum;
import kd.scmc.conm.enums.BizReviewStatusEnum;
import kd.scmc.conm.enums.BizRowTerminateStatusEnum;
import kd.scmc.conm.enums.BizSignStatusEnum;
import kd.scmc.conm.enums.BizTerminateStatusEnum;
import kd.scmc.conm.enums.BizValidStatusEnum;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.ContractBizModeEnum;
import kd.scmc.conm.enums.ContractSuitScopeEnum;
import kd.scmc.conm.enums.DiscountTypeEnum;
import kd.scmc.conm.enums.EnableStatusEnum;
import kd.scmc.conm.enums.ExChangeTypeEnum;
import kd.scmc.conm.enums.FilingStatusEnum;
import kd.scmc.conm.enums.StatusEnum;
import kd.scmc.conm.utils.CommonUtils;

@SuppressWarnings("all")
public class BillTplHelper {

	private static final Log log = LogFactory.getLog(BillTplHelper.class);


	/**
	 * Shared constants for getAmount; HUNDRED turns percentage tax and discount rates into
	 * fractions.
	 */
	private static final BigDecimal ZERO=BigDecimal.ZERO;
	private static final BigDecimal ONE=BigDecimal.ONE;
	private static final BigDecimal HUNDRED = new BigDecimal(100);
	/**
	 * Version written onto bills that have none or are still in save or submit state, see
	 * setDefaultBaseInfo.
	 */
	private static final String VERSION = "1";
	
	/**
	 * The three direction codes below are compared with the material master's unitconvertdir in
	 * setAuxBizQtyAndUnit to decide which quantity is derived from which.
	 */
	private static final String  UnitConvertDir_UINV_U2ND = "A";//采购基本单位=》辅助单位=》库存基本单位
	private static final String  UnitConvertDir_U2ND_UINV = "B";//库存基本单位=》辅助单位=》采购基本单位
	private static final String  UnitConvertDir_UINVANDU2ND = "C";//库存基本单位=》采购基本单位（或=》辅助单位）
	


	/**
	 * Returns a new list holding only the bills that were completed. Null bills, bills without an
	 * org and bills for which no default bill type is found are left out of it and are not
	 * modified. A null or empty input, as CommonUtils.isNull judges it, is returned as it is
	 * rather than as a new list.
	 */
	public static List<DynamicObject> completeBillInfo(List<DynamicObject> bills) {
		// 单据要素补齐
		if (CommonUtils.isNull(bills)) { // 多种单据都可接入，如采购订单、采购合同
			return bills;
		}
		List<DynamicObject> result = new ArrayList<>(10);
		//缓存数据
		Map<String, Object> cacheMap = new HashMap<>(8);// 数据缓存器
		// cacheMap is shared by every bill in this loop, so contract types and bill-type
		// categories are looked up once per call rather than once per bill.
		for (DynamicObject bill : bills) {
			if (bill == null) {
				continue;
			}
			//申请组织必须有默认值
			DynamicObject org = bill.getDynamicObject("org");
			if (org == null) {
				continue;
			}
			DynamicObject billType = bill.getDynamicObject("billtype");
			if (billType == null) {
				// Only the two contract entities get a default bill type by name; any other entity
				// passes an empty name to BillTypeHelper, and a null result drops the bill.
				String entityName="";
				if ("conm_purcontract"
						.equals(bill.getDataEntityType().getName())) {
					entityName = "conm_purcontract";
				}
				if ("conm_salcontract"
						.equals(bill.getDataEntityType().getName())) {
					entityName = "conm_salcontract";
				}
				// 订单类型完善
				billType = BillTypeHelper.getDefaultBillTypeObject(entityName);
				if (billType == null) {
					continue;
				}
				bill.set("billtype", billType);
			}
			// 表头状态及相关信息
			setDefaultHeadStatus(bill, cacheMap);
			// 表头基础信息
			setDefaultBaseInfo(bill, cacheMap);
			// 表头财务信息
			setDefaultFinancialInfo(bill);
			// 表头财务信息
			setDefaultFinanceInfo(bill);
			// 表体相关信息
			setBillentrys(bill);
			// set terms
			setBillTerms(bill);
			result.add(bill);
		}
		return result;
	}

	/**
	 * set terms for bill
	 *
	 * @param bill
	 */
	private static void setBillTerms(final DynamicObject bill) {
		// Each term entry that references a term record is marked UPDATE, and an empty content or
		// a missing group is filled from that record, so user-entered content and groups are kept;
		// entries without a term are left as they are.
		DynamicObjectCollection termEntrys = bill
				.getDynamicObjectCollection("termentry");
		for (DynamicObject entry : termEntrys) {
			DynamicObject term = entry.getDynamicObject("term");
			if (term == null) {
				continue;
			}
			entry.set("termentrychangetype", ChangeTypeEnum.UPDATE.getValue());
			// 条款内容为空时取条款资料的内容
			if (entry.getString("termcontent") == null || "".equals(entry.getString("termcontent") )) {
				String termcontent = term.getString("termcontent");
				entry.set("termcontent", termcontent);
			}
			// 分组设置
			DynamicObject termGroup = entry.getDynamicObject("termgroup");
			if (termGroup == null) {
				entry.set("termgroup", term.getDynamicObject("group"));
			}
		}

	}

	/**
	 * 表头基础信息
	 * @param bill
	 * @param cacheMap
	 */
	private static void setDefaultBaseInfo(DynamicObject bill, Map<String, Object> cacheMap) {

		// Defaults header fields that depend on the contract type, business mode and bill type.
		// When the bill's type has activesign off, the electronic-signature flag ends false
		// whatever the bill held, matching what setDefaultHeadStatus already did.
		String billStatus = bill.getString("billstatus");
		MainEntityType entityType = (MainEntityType)bill.getDataEntityType();
		String version = bill.getString("version");
		// A bill in save or submit state is reset to version 1 even if it carries another version;
		// bills in any other state keep a non-null version.
		if (version == null || StatusEnum.SAVE.getValue().equals(billStatus)
				|| StatusEnum.SUBMIT.getValue().equals(billStatus)) {
			bill.set("version", VERSION);
		}
		//合同协议类型行业属性取业务流程明细的行业属性
		DynamicObject type = bill.getDynamicObject("type");
		if(type != null){
			bill.set("conmprop", type.getString("conmprop"));
		}
		//ispayrate 默认为否
		if(bill.get("ispayrate")==null) {
			bill.set("ispayrate",Boolean.FALSE);
		}

		// 业务模式设置
		String bizMode = bill.getString("bizmode");
		if (CommonUtils.isNull(bizMode)) {
			bizMode = ContractBizModeEnum.SEPARATENEGO_SUBSIGN.getValue();
			bill.set("bizmode",bizMode);// 默认为分开谈分开签
		}
		// 适用范围
		if (ContractBizModeEnum.UNIFIEDNEGO_SUBSIGN.getValue().equals(bizMode)) {
			if (bill.getString("suitscope") == null) {
				bill.set("suitscope", ContractSuitScopeEnum.ALLORG.getValue());
			}
		} else if (ContractBizModeEnum.UNIFIEDNEGOANDSIGN.getValue().equals(bizMode)
				|| ContractBizModeEnum.SEPARATENEGO_SUBSIGN.getValue().equals(bizMode)) {
			bill.set("suitscope", ContractSuitScopeEnum.CURRENTORG.getValue());
		}
		DynamicObjectCollection suitEntrys = bill.getDynamicObjectCollection("suitentry");
		// Suit entries are kept only when the scope is CHOSENORG; any other scope, including null,
		// empties the collection.
		if (!ContractSuitScopeEnum.CHOSENORG.getValue().equals(bill.getString("suitscope"))) {
			suitEntrys.clear();
		}
		// 主动签章
		if (bill.get("iselecsignature") == null) {
			bill.set("iselecsignature", Boolean.FALSE);
		}
		if (type != null) {
			if (!type.getBoolean("activesign")) {
				bill.set("iselecsignature", Boolean.FALSE); // 如果类型中审批签章未启用，主动签章也置为否
			}
		}
		// 种类通过订单类型带出
		DynamicObject category = bill.getDynamicObject("category");
		if (category == null) {
			DynamicObject billtype = bill.getDynamicObject("billtype");
			if (billtype != null) {
				// The category is cached per bill type under a key built from the bill type id.
				// Only found categories are cached, so a bill type without one is queried again
				// for each bill.
				DynamicObject categoryDyn = (DynamicObject) cacheMap
						.get("import_billtype_category" + billtype.getPkValue());
				if (categoryDyn != null) {
					bill.set("category", categoryDyn);
				} else {
					DynamicObject billTypeParam = BillTypeParameterHelper
							.getBillTypeParameter(entityType, (long) billtype.getPkValue());
					if (billTypeParam != null) {
						category = billTypeParam.getDynamicObject("category");
						if (category != null) {
							bill.set("category", category);
							cacheMap.put("import_billtype_category" + billtype.getPkValue(), category);
						}
					}
				}

			}
		}
		/*****************************合同主体*********************************/
		DynamicObject contParties = bill.getDynamicObject("contparties");
		DynamicObject org = bill.getDynamicObject("org");
		if (contParties == null) {
			contParties = loadContParties(org);
			if (contParties == null) {
				return;
			}
			bill.set("contparties", contParties);
		}
	}
	
	/**
	 * Row sums drive the header totals unless the bill already sets isentrysumamt.
	 */
	private static void setDefaultFinanceInfo(DynamicObject bill) {
		if (bill.get("isentrysumamt")==null) {
			bill.set("isentrysumamt", Boolean.TRUE);
		}
	}

	/**
	 * set default headstatus for bill
	 *
	 * @param bill
	 */
	@SuppressWarnings("unchecked")
	public static void setDefaultHeadStatus(DynamicObject bill, Map<String, Object> cacheMap) {
		// Defaults the audit, business time, follow-up statuses and the type-driven review, sign
		// and filing statuses. The current user is used only as the default auditor of an audited
		// bill that has none.
		DynamicObject currentUserDO = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");

		if (bill.getString("billstatus") == null)
			bill.set("billstatus", StatusEnum.SAVE.getValue());

		// Saved or submitted bills carry no audit data, so auditor and audit date are blanked;
		// audited bills get the current user and time only where these are missing.
		if(StatusEnum.SAVE.getValue().equals(bill.get("billstatus")) || StatusEnum.SUBMIT.getValue().equals(bill.get("billstatus"))) {
			bill.set("auditor", "");
			bill.set("auditdate", "");
		}
		if (StatusEnum.AUDIT.getValue().equals(bill.get("billstatus"))) {
			if (bill.get("auditor") == null)
				bill.set("auditor", currentUserDO);
			if (bill.get("auditdate") == null)
				bill.set("auditdate", TimeServiceHelper.now());
		}

		Date bizTime = bill.getDate("biztime");
		// Business time defaults to now; setDefaultFinancialInfo later copies it into exratedate
		// when that is empty.
		if(kd.mpscmm.msbd.common.utils.CommonUtils.isNull(bizTime)) {
			bill.set("biztime", new Date());
		}

		if (bill.getString("validstatus") == null)
			bill.set("validstatus", BizValidStatusEnum.UNVALID.getValue());

		// A bill that is not yet valid is reset to the initial value of every follow-up status
		// (terminate, cancel, freeze, close, change) and loses the actor and date of each,
		// whatever it held.
		if (BizValidStatusEnum.UNVALID.getValue().equals(bill.getString("validstatus"))) {
			bill.set("validdate", "");
			bill.set("valider", null);

			bill.set("terminatestatus", BizTerminateStatusEnum.UNTERMINATE.getValue());
			bill.set("terminator", null);
			bill.set("terminatedate", "");

			bill.set("cancelstatus", BizCancelStatusEnum.UNCANCEL.getValue());
			bill.set("canceler", null);
			bill.set("canceldate", "");
			
			bill.set("freezestatus", BizFreezeStatusEnum.UNFREEZE.getValue());
			bill.set("freezer", null);
			bill.set("freezedate", "");
			
			bill.set("closestatus", BizCloseStatusEnum.UNCLOSE.getValue());
			bill.set("closer", null);
			bill.set("closedate", "");
			
			bill.set("changestatus", ChangeTypeEnum.ADDNEW.getValue());
			bill.set("changer", null);
			bill.set("changedate", "");
		} else {
			// For any other validity state the statuses are kept, and an actor and date are
			// blanked only where the status still holds its initial value.
			if (BizTerminateStatusEnum.UNTERMINATE.getValue().equals(bill.get("terminatestatus"))){
				bill.set("terminator", null);
				bill.set("terminatedate", "");
			}
			if(BizCancelStatusEnum.UNCANCEL.getValue().equals(bill.get("cancelstatus"))) {
				bill.set("canceler", null);
				bill.set("canceldate", "");
			}
			if(BizFreezeStatusEnum.UNFREEZE.getValue().equals(bill.get("freezestatus"))) {
				bill.set("freezer", null);
				bill.set("freezedate", "");
			}
			if(BizCloseStatusEnum.UNCLOSE.getValue().equals(bill.get("closestatus"))) {
				bill.set("closer", null);
				bill.set("closedate", "");
			}
			
			if(ChangeTypeEnum.ADDNEW.getValue().equals(bill.get("changestatus"))){
				bill.set("changer", null);
				bill.set("changedate", "");
			}
		}

		DynamicObject type = bill.getDynamicObject("type");
		if (type != null) {

			Long pkValue = (Long) type.getPkValue();

			// All contract types are loaded once, with only the four flag fields, and kept in the
			// shared cache under conm_types for the rest of the completeBillInfo call.
			Map<Long, DynamicObject> typeMaps = (Map<Long, DynamicObject>) cacheMap.get("conm_types");
			if (typeMaps == null) {
				DynamicObject[] types = BusinessDataServiceHelper.load("conm_type", "activereview,activesign,activearchive,pretimepoint", null);
				typeMaps = new HashMap<>(types.length);
				for (DynamicObject conm_type : types) {
					typeMaps.put((Long) conm_type.getPkValue(), conm_type);
				}
				cacheMap.put("conm_types", typeMaps);
			}
			DynamicObject conmType = typeMaps.get(pkValue);
			// A type id missing from the loaded set ends this method, leaving the review, sign and
			// filing fields as the bill had them.
			if (conmType == null) {
				return;
			}

			boolean activereview = conmType.getBoolean("activereview");
			boolean activearchive = conmType.getBoolean("activearchive");
			boolean activeSign = conmType.getBoolean("activesign");

			// Review, sign and filing follow one pattern: forced to INACTIVE when the type
			// disables them, otherwise a null status gets its initial value, and the date is
			// cleared for the listed early states.
			if (!activereview) {
				bill.set("reviewstatus", BizReviewStatusEnum.INACTIVE.getValue());
			} else if (bill.getString("reviewstatus") == null){
				bill.set("reviewstatus", BizReviewStatusEnum.UNREVIEW.getValue());
			}
			if(BizReviewStatusEnum.INACTIVE.getValue().equals(bill.getString("reviewstatus"))
				|| BizReviewStatusEnum.UNREVIEW.getValue().equals(bill.getString("reviewstatus"))
				|| BizReviewStatusEnum.INREVIEW.getValue().equals(bill.getString("reviewstatus"))
			){
				bill.set("reviewdate", "");
			}

			if (!activeSign) {
				bill.set("signstatus", BizSignStatusEnum.INACTIVE.getValue());
				bill.set("iselecsignature", Boolean.FALSE);
			} else if (bill.getString("signstatus") == null){
				bill.set("signstatus", BizSignStatusEnum.UNSIGN.getValue());
			}

			if(BizSignStatusEnum.UNSIGN.getValue().equals(bill.getString("signstatus"))
					|| BizSignStatusEnum.INACTIVE.getValue().equals(bill.getString("signstatus"))
					|| BizSignStatusEnum.UPLOADFINISH.getValue().equals(bill.getString("signstatus"))){
				bill.set("signdate","");
			}
			// The signer is kept only when signing is active, the bill is not signed
			// electronically and the status is SIGN; in every other case it is cleared.
			if(!activeSign || bill.getBoolean("iselecsignature") || !BizSignStatusEnum.SIGN.getValue().equals(bill.getString("signstatus"))){
				bill.set("signer", null);
			}

			if (!activearchive) {
				bill.set("filingstatus", FilingStatusEnum.INACTIVE.getValue());
			} else if (bill.getString("filingstatus") == null) {
				bill.set("filingstatus", FilingStatusEnum.UNFILED.getValue());
			}
			
			if(FilingStatusEnum.UNFILED.getValue().equals(bill.getString("filingstatus"))
					|| FilingStatusEnum.INACTIVE.getValue().equals(bill.getString("filingstatus"))) {
				bill.set("filinger", null);
				bill.set("filingdate","");
			}
		}

	}

	/**
	 * 表头财务信息
	 * @param bill
	 */
	private static void setDefaultFinancialInfo(DynamicObject bill) {
		// Defaults the exchange-rate date, rate table, currency, settlement currency, exchange
		// rate and exchange type from the bill's org. Example: a bill with no currencies gets the
		// org's base currency for both and a rate of 1. A bill whose settlement currency differs
		// from its currency and whose rate is 0 gets the rate from CurrencyHelper's map.
		DynamicObject org = bill.getDynamicObject("org");
		if (org == null) {
			return;
		}
		Date exratedate = bill.getDate("exratedate");
		if(exratedate==null){
			bill.set("exratedate", bill.getDate("biztime"));
			exratedate = bill.getDate("exratedate");
		}
		DynamicObject exRateTable = bill.getDynamicObject("exratetable");
		if(exRateTable==null) {
			exRateTable = kd.mpscmm.msbd.business.helper.CurrencyHelper.getExRateTable((Long)org.getPkValue());
			bill.set("exratetable",exRateTable);
		}
		DynamicObject currency = bill.getDynamicObject("currency");
		if (currency == null) {
			// The base currency id comes from the org's map; a null or zero id leaves currency
			// null, and that null is still written to the bill.
			Map<String ,Long> currencyMap = CurrencyHelper.getCurrencyAndExRateTable((Long)org.getPkValue());
			if(currencyMap!=null) {
				Long currencyId = currencyMap.get("baseCurrencyID");
				if(currencyId!=null&&currencyId!=0L) {
					currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
				}
				bill.set("currency",currency);
			}
		}
		DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
		if(settleCurrency==null) {
			// A missing settlement currency copies the currency and forces the rate to 1,
			// overwriting any rate already on the bill.
			settleCurrency = currency;
			bill.set("settlecurrency", currency);
			bill.set("exchangerate",ONE);
		}
		// Null currencies and tables are passed to the rate lookup as id 0.
		long settlecurrencyId = settleCurrency==null? 0l : (long) settleCurrency.getPkValue();
		long currencyId =  currency == null? 0l : (long) currency.getPkValue();
		long exratetableId = exRateTable==null? 0l:(long) exRateTable.getPkValue();
		Map<String, Object> exchangeRateMap = CurrencyHelper.getExchangeRateMap(settlecurrencyId, currencyId, exratetableId, exratedate);
		// Nothing below runs when the lookup gives no data, so the exchange type can stay empty.
		if (exchangeRateMap != null && exchangeRateMap.size() > 0) {
			
			BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
			// Same currency: a missing or zero rate becomes 1. Different currencies: a missing or
			// zero rate is taken from the map's exchangeRate. A non-zero rate already on the bill
			// is kept in both cases.
			if (currencyId == settlecurrencyId) {
				if(exChangeRate == null ||BigDecimal.ZERO.compareTo(exChangeRate) == 0)
					{exChangeRate = BigDecimal.ONE;
				bill.set("exchangerate", exChangeRate);
				}
			}
			else{
				if(exChangeRate == null ||BigDecimal.ZERO.compareTo(exChangeRate) == 0)
				bill.set("exchangerate", exchangeRateMap.get("exchangeRate"));
			} 
			String exchangeType = bill.getString("exchangetype");
			// An empty exchange type follows the map's quoteType: true gives INDIRECTRATE, false
			// gives DIRECTRATE.
			if(StringUtils.isEmpty(exchangeType)) {
				if ((Boolean) exchangeRateMap.get("quoteType")) {
					bill.set("exchangetype",ExChangeTypeEnum.INDIRECTRATE.getValue());
				} else {
					bill.set("exchangetype",ExChangeTypeEnum.DIRECTRATE.getValue());
				}
			}
		}
	}
	
	/**
	 * 加载当前组织下默认的合同主体
	 * @param org
	 * @return
	 */
	private static DynamicObject loadContParties(DynamicObject org) {
		// Looks up, through the cached single-record load, a contract party of the org that is
		// enabled and flagged as default; a null org gives null without a query.
		if(org == null) {
			return null;
		}
		QFilter[] filters=new QFilter[3];
		filters[0]=new QFilter("org.id","=",org.getPkValue());
		filters[1]=new QFilter("enable","=",EnableStatusEnum.ENABLE.getValue());
		filters[2]=new QFilter("isdefault","=",Boolean.TRUE);
		return BusinessDataServiceHelper.loadSingleFromCache("conm_contparties", filters);
	}

	/**
	 * 表体相关信息
	 * @param bill
	 */
	private static void setBillentrys(DynamicObject bill) {

		// Completes each entry row, recomputes its amounts and then sets the header totals from
		// the row sums. Only rows whose material has a master record are completed and summed;
		// other rows only get their close and terminate statuses defaulted and add nothing to the
		// totals.
		BigDecimal allAmount = BigDecimal.ZERO;
		BigDecimal allAmountAndTax = BigDecimal.ZERO;
		BigDecimal allTaxAmount = BigDecimal.ZERO;
		
		DynamicObject type = bill.getDynamicObject("type");
		DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
		for (DynamicObject billentry : billentrys) {
			
			// On a bill that is not yet valid, rows always restart as unclosed and unterminated;
			// for any other validstatus only null row statuses are filled.
			if(billentry.getString("rowclosestatus")==null || BizValidStatusEnum.UNVALID.getValue().equals(bill.getString("validstatus"))) {
				billentry.set("rowclosestatus", BizCloseStatusEnum.UNCLOSE.getValue());
			}
			if(billentry.getString("rowterminatestatus")==null || BizValidStatusEnum.UNVALID.getValue().equals(bill.getString("validstatus"))) {
				billentry.set("rowterminatestatus", BizRowTerminateStatusEnum.UNTERMINATE.getValue());
			}
			
			DynamicObject material = billentry.getDynamicObject("material");
			if(material!=null && material.getDynamicObject("masterid")!=null) {
				billentry.set("entrypurorg", bill.getDynamicObject("org"));
				DynamicObject masterid = material.getDynamicObject("masterid");
				billentry.set("materialmasterid", masterid.getPkValue());
				// A disposable material keeps a name typed on the row and falls back to the master
				// name; any other material always takes the master name.
				if(masterid.getBoolean("isdisposable")) {
					if(StringUtils.isEmpty(billentry.getString("materialname"))) {
						billentry.set("materialname", masterid.getLocaleString("name").getLocaleValue());//一次性物料可由用户进行输入
					}
				}else {
					billentry.set("materialname", masterid.getLocaleString("name").getLocaleValue());//除一次性物料外都取物料名称
				}
				
				DynamicObject unit = billentry.getDynamicObject("unit");

				// A missing unit is derived from how the material record relates to its master.
				// masteridType 1 uses the row's base unit as it stands before setAuxBizQtyAndUnit;
				// masteridType 2 uses the purchase or sales unit of a purchase-info or sales-info
				// record. Other cases leave the unit null.
				if (unit == null && material != null) {
					BasedataEntityType materialType = (BasedataEntityType) material.getDataEntityType();
					if (materialType != null) {
						int masteridType = materialType.getMasteridType();
						if (masteridType == 1){
							DynamicObject baseUnit = billentry.getDynamicObject("baseunit");
							if (baseUnit != null) {
								billentry.set("unit", baseUnit);
							}
						}
						if (masteridType == 2) {
							String materialName = materialType.getName();
							String unitForName = "";
							if ("bd_materialpurchaseinfo".equals(materialName)) {
								unitForName = "purchaseunit";
							}
							if ("bd_materialsalinfo".equals(materialName)) {
								unitForName = "salesunit";
							}
							if (StringUtils.isNotBlank(unitForName)) {
								unit = material.getDynamicObject(unitForName);
								billentry.set("unit", unit);
							}
						}
					}
				}
	
				//设置基本辅助单位 数量 转换
				setAuxBizQtyAndUnit(billentry,masterid);
				
				// setAuxBizQtyAndUnit has just written qty, possibly derived from auxqty, so that
				// is the quantity priced below.
				AmountInfo amountInfo = new AmountInfo(); // 每行单独创建，避免沿用上一行的税率
				//税率信息
				DynamicObject taxRateId = billentry.getDynamicObject("taxrateid");
				// Without a tax rate on the row, purchase contracts take the default from the
				// supplier and sales contracts from the customer, in both cases after the material
				// master's rate; if none is found the rate stays 0.
				if(taxRateId == null) {
					DynamicObject defaultTaxRate = null;
					if ("conm_purcontract".equals(bill.getDataEntityType().getName())) {
						DynamicObject supplier = bill.getDynamicObject("supplier");
						 defaultTaxRate = getDefaultTaxRate(supplier,material);
					}
					if ("conm_salcontract".equals(bill.getDataEntityType().getName())) {
						DynamicObject customer = bill.getDynamicObject("customer");
						 defaultTaxRate = getDefaultTaxRate(customer,material);
					}			
					if (defaultTaxRate != null) {
						amountInfo.setTaxRate(defaultTaxRate.getBigDecimal("taxrate"));
						billentry.set("taxrateid", defaultTaxRate);
						billentry.set("taxrate", defaultTaxRate.getBigDecimal("taxrate"));
					}
				}else {
					BigDecimal taxRate = taxRateId.getBigDecimal("taxrate");
					amountInfo.setTaxRate(taxRate);
					billentry.set("taxrate", taxRate);
				}
				
				// A bill without an istax value is treated as tax-inclusive, so priceandtax drives
				// the calculation.
				if(bill.get("istax") ==null)
					amountInfo.setTax(true);
				else
					amountInfo.setTax(bill.getBoolean("istax"));
								
				amountInfo.setQty(billentry.getBigDecimal("qty"));
				amountInfo.setPrice(billentry.getBigDecimal("price"));
				amountInfo.setPriceAndTax(billentry.getBigDecimal("priceandtax"));
				amountInfo.setAmount(billentry.getBigDecimal("amount"));
				amountInfo.setTaxAmount(billentry.getBigDecimal("taxamount"));
				amountInfo.setDiscountType(billentry.getString("discounttype"));
				amountInfo.setDiscountRate(billentry.getBigDecimal("discountrate"));
				amountInfo.setExChangeRate(bill.getBigDecimal("exchangerate"));
				// Settlement amounts round to the settlement currency's precision and local
				// amounts to the currency's. 10 digits are used when a currency is missing, and
				// unit prices always use 10.
				amountInfo.setSettleAmtPrecision(bill.getDynamicObject("settlecurrency") == null? 10 : bill.getDynamicObject("settlecurrency").getInt("amtprecision"));
				amountInfo.setSettlePricePrecision(10);
				amountInfo.setCurrencyAmtPrecision(bill.getDynamicObject("currency") == null? 10 : bill.getDynamicObject("currency").getInt("amtprecision"));
				amountInfo.setExchangetype(bill.getString("exchangetype"));
				// The same AmountInfo comes back holding the derived prices and amounts, which
				// overwrite the row's fields below.
				amountInfo = getAmount(amountInfo);
				
				billentry.set("price", amountInfo.getPrice());
				billentry.set("priceandtax", amountInfo.getPriceAndTax());
				billentry.set("discountamount", amountInfo.getDiscountAmount());
				billentry.set("taxamount", amountInfo.getTaxAmount());
				billentry.set("amount", amountInfo.getAmount());
				billentry.set("amountandtax", amountInfo.getAmountAndTax());
				billentry.set("curtaxamount", amountInfo.getCurTaxAmount());
				billentry.set("curamount", amountInfo.getCurAmount());
				billentry.set("curamountandtax", amountInfo.getCurAmountAndTax());
				// Sums are taken from the values just written, so the totals match what the rows
				// show.
				allAmountAndTax = billentry.getBigDecimal("amountandtax").add(allAmountAndTax);
				allAmount = billentry.getBigDecimal("amount").add(allAmount);
				allTaxAmount = billentry.getBigDecimal("taxamount").add(allTaxAmount);
				
			}
			
		}
		
		boolean isEntrySumAmt = bill.getBoolean("isentrysumamt");
		// With isentrysumamt off, the header totals keep the values already on the bill.
		if (isEntrySumAmt) {
			bill.set("totalallamount", allAmountAndTax);
			bill.set("totalamount", allAmount);
			bill.set("totaltaxamount", allTaxAmount);
		}else {
			bill.set("totalallamount", bill.getBigDecimal("totalallamount"));
			bill.set("totalamount", bill.getBigDecimal("totalamount"));
			bill.set("totaltaxamount", bill.getBigDecimal("totaltaxamount"));
		}

	}
	
	/**
	 * 获取默认税率：优先取物料的税率，其次取往来单位的税率
	 * @param dyn
	 * @param material
	 * @return
	 */
	public static DynamicObject getDefaultTaxRate(DynamicObject dyn,DynamicObject material){
		// Returns a tax rate record reloaded from bd_taxrate with its id, rate and dates, or null
		// when neither the material master nor the partner has one. The material master wins, and
		// the partner's rate is used only when the material or its master gives none. Either
		// argument may be null.
		DynamicObject taxRate = null;
		if (material != null) {
			DynamicObject master = material.getDynamicObject("masterid");
			if (master != null && master.getDynamicObject("taxrate") != null) {
				taxRate = master.getDynamicObject("taxrate");
			}
		}
		if (taxRate == null && dyn != null) {
			taxRate = dyn.getDynamicObject("taxrate");
		}
		if (taxRate != null) {
			Long taxRateId = (Long) taxRate.getPkValue();
			taxRate = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate", "id, taxrate,activedate,expdate",
					new QFilter[] { new QFilter("id", "=", taxRateId) });
		}
		return taxRate;
	}

	/**
	 * 设置基本辅助单位 数量 转换
	 * @param entry
	 * @param masterid
	 */
	public static void setAuxBizQtyAndUnit(DynamicObject entry, DynamicObject masterid) {

		
		// Copies the base and auxiliary units from the material master to the row, then reconciles
		// qty, baseqty and auxqty by the master's conversion direction. All three are written back
		// even if unchanged. Nothing happens when the row has no material or masterid is null.
		DynamicObject materialInfo = entry.getDynamicObject("material");
		if(materialInfo==null || masterid==null) {
			return;
		}
		
		entry.set("baseunit",masterid.getDynamicObject("baseunit"));
		entry.set("auxunit",masterid.getDynamicObject("auxptyunit"));

		BigDecimal qty = entry.getBigDecimal("qty");
		DynamicObject unit = entry.getDynamicObject("unit");
		DynamicObject baseUnit = entry.getDynamicObject("baseunit");
		DynamicObject auxptyUnit = entry.getDynamicObject("auxunit");
		BigDecimal baseQty = entry.getBigDecimal("baseqty");
		BigDecimal auxQty = entry.getBigDecimal("auxqty");
		
		String unitConvertDir =  materialInfo.getString("masterid.unitconvertdir");//默认的换算方向
		
		// baseQty follows qty: it is copied when the unit is the base unit and converted
		// otherwise; with no unit or base unit it keeps the stored value.
		if (unit != null && baseUnit != null) {
			if(unit.getPkValue().equals(baseUnit.getPkValue())) {
				baseQty = qty;
			}else {
				baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterid, unit, qty, baseUnit);
			}
		}

		// No auxiliary unit means no auxiliary quantity, so auxqty becomes 0 whatever was stored.
		if (auxptyUnit == null) {
			auxQty = BigDecimal.ZERO;
		}else {
			// Direction B with a blank qty, as BigDecimalUtil.isBlank judges it: auxqty is
			// converted to base units, then base units to the row unit, replacing both baseqty and
			// qty.
			if(UnitConvertDir_U2ND_UINV.equals(unitConvertDir) && BigDecimalUtil.isBlank(qty)) {
				baseQty = BillQtyAndUnitHelper.getDesQtyConv(materialInfo.getDynamicObject("masterid"), auxptyUnit, auxQty, baseUnit);
				qty = BillQtyAndUnitHelper.getDesQtyConv(materialInfo.getDynamicObject("masterid"), baseUnit, baseQty, unit);
			}
			// Direction A with a blank auxqty derives it from the base quantity.
			if (UnitConvertDir_UINV_U2ND.equals(unitConvertDir) && BigDecimalUtil.isBlank(auxQty))
				auxQty = BillQtyAndUnitHelper.getDesQtyConv(materialInfo.getDynamicObject("masterid"), baseUnit, baseQty, auxptyUnit);
			// Direction C works both ways: whichever of qty and auxqty is filled derives the other
			// through the base quantity.
			if(UnitConvertDir_UINVANDU2ND.equals(unitConvertDir)) { //库存基本单位=》采购基本单位（或=》辅助单位）
				//如果两个数量都为空，那么异常处理为0
				if(BigDecimalUtil.isBlank(qty) && BigDecimalUtil.isBlank(auxQty)) {
					qty = BigDecimal.ZERO;
					baseQty = BigDecimal.ZERO;
					auxQty = BigDecimal.ZERO;
				}
				if(BigDecimalUtil.isNotBlank(qty) && BigDecimalUtil.isBlank(auxQty)) {
					auxQty = BillQtyAndUnitHelper.getDesQtyConv(materialInfo.getDynamicObject("masterid"), baseUnit, baseQty, auxptyUnit);
				}
				if(BigDecimalUtil.isBlank(qty) && BigDecimalUtil.isNotBlank(auxQty)) {
					baseQty = BillQtyAndUnitHelper.getDesQtyConv(materialInfo.getDynamicObject("masterid"), auxptyUnit, auxQty, baseUnit);
					qty = BillQtyAndUnitHelper.getDesQtyConv(materialInfo.getDynamicObject("masterid"), baseUnit, baseQty, unit);
				}
			}
		}
		entry.set("qty", qty);
		entry.set("baseqty", baseQty);
		entry.set("auxqty", auxQty);
	}
	
	
	/**
	 * Input and output holder for getAmount. The fields from isTax to exchangetype are inputs, and
	 * price and priceAndTax are also overwritten as outputs. The fields from amount to
	 * curAmountAndTax are results. Defaults are zero amounts, tax-inclusive pricing and 10-digit
	 * precisions, and the cur fields keep their 0 defaults when getAmount has no usable exchange
	 * rate.
	 */
	public static class AmountInfo {
		private boolean isTax = true; // 是否含税 true-含税 false-不含税
		private BigDecimal qty = BigDecimal.ZERO; // 数量
		private BigDecimal price = BigDecimal.ZERO;
		private BigDecimal priceAndTax = BigDecimal.ZERO;
		private BigDecimal taxRate = BigDecimal.ZERO;
		private String discountType = ""; // 折扣类型
		/**
		 * For UNITDIS and FIXEDDIS the same field holds a per-unit amount, which getAmount
		 * multiplies by qty.
		 */
		private BigDecimal discountRate = BigDecimal.ZERO; // 折扣，按比例时存的是百分数，比如90
		private int settleAmtPrecision = 10;
		private  int settlePricePrecision = 10;
		private int currencyAmtPrecision = 10;
		/**
		 * A zero or null rate makes getAmount skip the local-currency amounts.
		 */
		private BigDecimal exChangeRate = BigDecimal.ZERO;
		private String exchangetype = "";

		private BigDecimal amount = BigDecimal.ZERO;
		private BigDecimal taxAmount = BigDecimal.ZERO;
		private BigDecimal discountAmount = BigDecimal.ZERO;
		private BigDecimal amountAndTax = BigDecimal.ZERO;
		private BigDecimal curAmount = BigDecimal.ZERO;
		private BigDecimal curTaxAmount = BigDecimal.ZERO;
		private BigDecimal curAmountAndTax = BigDecimal.ZERO;

		public boolean isTax() {
			return isTax;
		}

		public BigDecimal getQty() {
			return qty;
		}

		public BigDecimal getPrice() {
			return price;
		}

		public BigDecimal getPriceAndTax() {
			return priceAndTax;
		}

		public BigDecimal getTaxRate() {
			return taxRate;
		}

		public String getDiscountType() {
			return discountType;
		}
		
		public BigDecimal getDiscountRate() {
			return discountRate;
		}

		public int getSettleAmtPrecision() {
			return settleAmtPrecision;
		}

		public int getSettlePricePrecision() {
			return settlePricePrecision;
		}

		public int getCurrencyAmtPrecision() {
			return currencyAmtPrecision;
		}

		public BigDecimal getExChangeRate() {
			return exChangeRate;
		}

		public BigDecimal getAmount() {
			return amount;
		}

		public BigDecimal getTaxAmount() {
			return taxAmount;
		}

		public BigDecimal getDiscountAmount() {
			return discountAmount;
		}
		
		public BigDecimal getAmountAndTax() {
			return amountAndTax;
		}

		public BigDecimal getCurAmount() {
			return curAmount;
		}

		public BigDecimal getCurTaxAmount() {
			return curTaxAmount;
		}

		public BigDecimal getCurAmountAndTax() {
			return curAmountAndTax;
		}

		// ---------------------Setter------------------
		public void setTax(boolean isTax) {
			this.isTax = isTax;
		}

		public void setQty(BigDecimal qty) {
			this.qty = qty;
		}

		public void setPrice(BigDecimal price) {
			this.price = price;
		}

		public void setPriceAndTax(BigDecimal priceAndTax) {
			this.priceAndTax = priceAndTax;
		}

		public void setTaxRate(BigDecimal taxRate) {
			this.taxRate = taxRate;
		}

		public void setDiscountType(String discountType) {
			this.discountType = discountType;
		}


		public void setDiscountRate(BigDecimal discountRate) {
			this.discountRate = discountRate;
		}

		public void setSettleAmtPrecision(int settleAmtPrecision) {
			this.settleAmtPrecision = settleAmtPrecision;
		}

		public void setSettlePricePrecision(int settlePricePrecision) {
			this.settlePricePrecision = settlePricePrecision;
		}

		public void setCurrencyAmtPrecision(int currencyAmtPrecision) {
			this.currencyAmtPrecision = currencyAmtPrecision;
		}

		public void setExChangeRate(BigDecimal exChangeRate) {
			this.exChangeRate = exChangeRate;
		}

		public void setAmount(BigDecimal amount) {
			this.amount = amount;
		}

		public void setTaxAmount(BigDecimal taxAmount) {
			this.taxAmount = taxAmount;
		}
		
		public void setDiscountAmount(BigDecimal discountAmount) {
			this.discountAmount = discountAmount;
		}

		public void setAmountAndTax(BigDecimal amountAndTax) {
			this.amountAndTax = amountAndTax;
		}

		public void setCurAmount(BigDecimal curAmount) {
			this.curAmount = curAmount;
		}

		public void setCurTaxAmount(BigDecimal curTaxAmount) {
			this.curTaxAmount = curTaxAmount;
		}

		public void setCurAmountAndTax(BigDecimal curAmountAndTax) {
			this.curAmountAndTax = curAmountAndTax;
		}

		public String getExchangetype() {
			return exchangetype;
		}

		public void setExchangetype(String exchangetype) {
			this.exchangetype = exchangetype;
		}

	}

	/**
	 * 金额计算
	 * @param amountInfo
	 * @return
	 */
	public static AmountInfo getAmount(AmountInfo amountInfo) {
		// 参数
		boolean isTax = amountInfo.isTax();// 是否含税
		// Derives prices and amounts from qty, one unit price, the tax rate and the discount, then
		// converts them to local currency. isTax picks the driving price: priceAndTax when true,
		// price when false, and the other price is derived. When the driving price is zero or
		// null, both prices become 0 and the settlement amounts stay 0. A zero or null qty only
		// normalises the prices.
		BigDecimal qty = amountInfo.getQty();// 数量

		BigDecimal price = amountInfo.getPrice();// 单价
		BigDecimal priceAndTax = amountInfo.getPriceAndTax();// 含税单价

		// The rate is divided by 100 exactly, so 13 becomes 0.13 and 1.50 becomes 0.015. That
		// fraction is used in every formula below.
		BigDecimal taxRate = amountInfo.getTaxRate().divide(HUNDRED); // 税率

		String discountType = amountInfo.getDiscountType();// 折扣类型
		BigDecimal discountRate = amountInfo.getDiscountRate();// 折扣率

		int settleAmtPrecision = amountInfo.getSettleAmtPrecision();// 结算币精度
		int settlePricePrecision = amountInfo.getSettlePricePrecision();// 结算币单价精度
		int currencyAmtPrecision = amountInfo.getCurrencyAmtPrecision();
		BigDecimal exChangeRate = amountInfo.getExChangeRate();// 汇率
		String exchangetype = amountInfo.getExchangetype();//汇率类型

		// 结果
		BigDecimal amount = ZERO;// 不含税金额 也就是销售额 = 含税金额-税
		BigDecimal taxAmount = ZERO; // 税额
		BigDecimal discountAmount = ZERO; //优惠金额
		BigDecimal amountAndTax = ZERO;// 含税金额

		// With a quantity, prices are kept at 10 digits and amounts are rounded to the settlement
		// precision.
		if (qty != null && qty.compareTo(ZERO) != 0) { // 有数量时单价按10位计算

			// Example: priceAndTax 113 at 13% gives price 100.0000000000, at 10 digits whatever
			// the settlement precision.
			if (isTax && priceAndTax != null && priceAndTax.compareTo(ZERO) != 0) { // 含税单价不为空
				// 单价=含税单价/(1+税率%)
				price = priceAndTax.divide(ONE.add(taxRate), 10, RoundingMode.HALF_UP);
				// A discount applies only with a non-zero rate and a type that is neither blank
				// nor DiscountTypeEnum.NULL.
				if (discountRate != null && !StringUtils.isBlank(discountType) && !discountType.equals(DiscountTypeEnum.NULL.getValue()) && discountRate.compareTo(ZERO) != 0) {
					if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) { //比例
						discountRate = discountRate.divide(HUNDRED);
						// Example: qty 10, priceAndTax 113 and a 10 percent discount give a
						// discount of 113 and a gross of 1017, from which tax 117 and net 900
						// follow.
						discountAmount = qty.multiply(priceAndTax).multiply(discountRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
						amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
					}else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType) || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {//单价优惠和固定优惠
						// Here discountRate is a per-unit amount: qty 10, discount 5 and
						// priceAndTax 113 give a discount of 50 and a gross of 1080.
						discountAmount = qty.multiply(discountRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
						amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
					}
				} else {
					amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP);	
				}
				
				// Tax is backed out of the discounted gross amount. Example: 1130 / 1.13 × 0.13 = 130,
				// which leaves a net amount of 1000. Net is derived by subtraction, so net plus tax
				// always equals gross.
				taxAmount = amountAndTax.divide(ONE.add(taxRate), 10,
						RoundingMode.HALF_UP).multiply(taxRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);// 税额
				amount = amountAndTax.subtract(taxAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);// 销售额=含税金额-税额
				
			} else if (!isTax && price != null && price.compareTo(ZERO) != 0) {
				// Example: price 100 at 13% gives priceAndTax 113.
				priceAndTax = price.multiply(ONE.add(taxRate)).setScale(10, RoundingMode.HALF_UP);// 含税单价=单价x（1+税率）
				if (discountRate != null && !StringUtils.isBlank(discountType) && !discountType.equals(DiscountTypeEnum.NULL.getValue()) && discountRate.compareTo(ZERO) != 0) {
					if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) { //比例
						discountRate = discountRate.divide(HUNDRED);
						// The discount amount is measured on the tax-inclusive price while net
						// applies the rate to price: qty 10, price 100 and 10 percent give a
						// discount of 113 and a net of 900.
						discountAmount = qty.multiply(priceAndTax).multiply(discountRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
						amount =  qty.multiply(price).multiply(ONE.subtract(discountRate)).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
					}else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType) || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {//单价优惠和固定优惠
						// A per-unit discount is grossed up by tax for the discount amount but
						// taken off the net price: qty 10, price 100 and discount 5 at 13% give a
						// discount of 56.5 and a net of 950.
						discountAmount = qty.multiply(discountRate).multiply(ONE.add(taxRate)).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
						amount = qty.multiply(price.subtract(discountRate)).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
					}
				} else {
					amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP);// 销售额=数量*单价
				}
				
				// Net drives here: tax is net times rate and gross is net plus tax, so a net of
				// 950 at 13% gives tax 123.5 and a gross of 1073.5.
				taxAmount = amount.multiply(taxRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);// 税额 = 销售额x税率
				amountAndTax = amount.add(taxAmount);// 含税金额=销售额+税额
				amountAndTax = amountAndTax.setScale(settleAmtPrecision, RoundingMode.HALF_UP);
				
			} else {
				priceAndTax = ZERO;
				price = ZERO;
			}
			// Local-currency amounts are computed only with a non-zero rate, and the exchange type
			// is passed on to AmountHelper with each figure.
			if(exChangeRate != null  && exChangeRate.compareTo(ZERO) != 0) {
				BigDecimal curAmount = ZERO;
				BigDecimal curTaxAmount = ZERO;
				BigDecimal curAmountAndTax = ZERO;
				
				// Tax is converted on its own, and the other local figure is derived by
				// subtraction or addition, so local net plus local tax equals local gross.
				curTaxAmount = AmountHelper.getCurAmountByRate(taxAmount, exChangeRate, currencyAmtPrecision, exchangetype);
				if(isTax) {
					curAmountAndTax = AmountHelper.getCurAmountByRate(amountAndTax, exChangeRate, currencyAmtPrecision, exchangetype);
					curAmount = curAmountAndTax.subtract(curTaxAmount);
				}else {
					curAmount = AmountHelper.getCurAmountByRate(amount, exChangeRate, currencyAmtPrecision, exchangetype);
					curAmountAndTax = curAmount.add(curTaxAmount);
				}
				
				amountInfo.setCurAmount(curAmount);
				amountInfo.setCurTaxAmount(curTaxAmount);
				amountInfo.setCurAmountAndTax(curAmountAndTax);
			}
		} else {
			// Without a quantity only the prices are normalised to settlePricePrecision; for
			// example priceAndTax 113 at 13% gives price 100.0000000000 with the 10 digits
			// setBillentrys passes.
			if (isTax && priceAndTax != null && priceAndTax.compareTo(ZERO) != 0) {
				priceAndTax = priceAndTax.setScale(settlePricePrecision, RoundingMode.HALF_UP);
				price = priceAndTax.divide(ONE.add(taxRate), settlePricePrecision, RoundingMode.HALF_UP);
			} else if (!isTax && price != null && price.compareTo(ZERO) != 0) {
				price = price.setScale(settlePricePrecision, RoundingMode.HALF_UP);
				priceAndTax = price.multiply(ONE.add(taxRate)).setScale(settlePricePrecision, RoundingMode.HALF_UP);
			} else {
				priceAndTax = ZERO;
				price = ZERO;
			}
		}
		// 重置金额
		amountInfo.setPrice(price);
		amountInfo.setPriceAndTax(priceAndTax);
		amountInfo.setAmount(amount);
		amountInfo.setDiscountAmount(discountAmount);
		amountInfo.setTaxAmount(taxAmount);
		amountInfo.setAmountAndTax(amountAndTax);

		// The object passed in is returned, with prices and the four settlement amounts
		// overwritten; the cur fields change only when a rate was applied.
		return amountInfo;
	}

}
