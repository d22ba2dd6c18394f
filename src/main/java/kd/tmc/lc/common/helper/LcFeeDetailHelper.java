/*
 * Copies the fee-request bills that were generated from a letter-of-credit document into that
 * document's history record, and later rebuilds those fee bills from a history record.
 * saveHistoryFeeTabInfo turns each queried fee-bill row into one feedetail row on the history,
 * storing the product type as its enum value. updateFeeDetailBill reads the creator, modifier and
 * times of the current generated fee bills and deletes them. It then creates one single-entry fee
 * bill per generated history row, reusing the stored bill and entry ids, and saves them. The
 * product type goes back from enum value to id on the way. lcBizDeal picks which credit and
 * arrival numbers go on the entry, depending on the product type's entity.
 */
package kd.tmc.lc.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.FeeSourceEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 信用证费用明细助手类
 *
 */
public class LcFeeDetailHelper {

    /**
     * 费用申请单查询字段
     */
    private static String[] feeProps = new String[]{"entry.producttype", "entry.excrate", "feescheme", "feetype", "currency", "paydate", "payamt",
            "amountrate", "settlementtype", "feeacctbank", "oppunittype", "oppunit",
            "oppunittext", "oppacctbank", "oppbebank", "feesource", "issettle",
            "description", "id", "entry.id", "billno"};

    /**
     * 保存历史记录中费用申请单信息
     */
    public static void saveHistoryFeeTabInfo(DynamicObject history, DynamicObject bizBill) {
        // 费用申请单数据查询
        QFilter feeFilter = new QFilter("entry.srcbillid", "=", bizBill.getPkValue())
                .and(new QFilter("feesource", "=", FeeSourceEnum.LINKGEN.getValue()));
        // feeProps mixes header fields with entry fields, so each result row pairs one fee-bill
        // entry's producttype, excrate and id with its bill's header values.
        DynamicObjectCollection feeEntryBills = QueryServiceHelper.query("cfm_feebill", String.join(",", feeProps), new QFilter[]{feeFilter});
        // When no generated fee bills exist, the history's existing feedetail rows are left
        // untouched rather than cleared.
        if (EmptyUtil.isNoEmpty(feeEntryBills)) {
            // 历史记录费用明细
            DynamicObjectCollection feeDetails = history.getDynamicObjectCollection("feedetail");
            // Cleared first so that repeated calls replace the rows instead of piling them up.
            // Sequence numbers restart at 1.
            feeDetails.clear();
            int seq = 1;
            for (DynamicObject feeEntryBill : feeEntryBills) {
                DynamicObject feeDetail = feeDetails.addNew();
                feeDetail.set("seq", seq++);
                // Stores the enum value, not the id. updateFeeDetailBill turns it back into an id
                // with getProductBaseId.
                feeDetail.set("feeproducttype", getFeeProductTypeNum(feeEntryBill));
                feeDetail.set("feescheme", feeEntryBill.get("feescheme"));
                feeDetail.set("feetype", feeEntryBill.get("feetype"));
                feeDetail.set("feecurrency", feeEntryBill.get("currency"));
                feeDetail.set("feepaydate", feeEntryBill.get("paydate"));
                feeDetail.set("feeamt", feeEntryBill.get("payamt"));
                feeDetail.set("feerate", feeEntryBill.get("amountrate"));
                feeDetail.set("feesettletype", feeEntryBill.get("settlementtype"));
                feeDetail.set("feeacctbank", feeEntryBill.get("feeacctbank"));
                feeDetail.set("feeoppunittype", feeEntryBill.get("oppunittype"));
                feeDetail.set("feeoppunit", feeEntryBill.get("oppunit"));
                feeDetail.set("feeoppunittext", feeEntryBill.get("oppunittext"));
                feeDetail.set("feeoppacctbank", feeEntryBill.get("oppacctbank"));
                feeDetail.set("feeoppbebank", feeEntryBill.get("oppbebank"));
                feeDetail.set("feesource", feeEntryBill.get("feesource"));
                feeDetail.set("feeissettle", feeEntryBill.get("issettle"));
                feeDetail.set("feeremark", feeEntryBill.get("description"));
                feeDetail.set("feebillentryid", feeEntryBill.get("entry.id"));
                // These bill and entry ids are what later let updateFeeDetailBill recreate the
                // bills under the same ids.
                feeDetail.set("feebillid", feeEntryBill.getPkValue());
                feeDetail.set("feebillnum", feeEntryBill.get("billno"));
                feeDetail.set("excrate", feeEntryBill.get("entry.excrate"));
            }
        }
    }

    /**
     * Replaces the generated fee bills of info with the ones recorded in historyBill.
     * productTypeEnum only decides which reference numbers lcBizDeal writes. Fee bills not marked
     * as generated are neither deleted nor recreated.
     */
    public static void updateFeeDetailBill(DynamicObject historyBill, DynamicObject info,
                                           ProductTypeEnum productTypeEnum) {
        // 更新费用申请单
        DynamicObjectCollection hisFeeDetails = historyBill.getDynamicObjectCollection("feedetail");
        // 生成费用申请单查询
        QFilter feeFilter = new QFilter("entry.srcbillid", "=", info.getPkValue())
                .and(new QFilter("feesource", "=", FeeSourceEnum.LINKGEN.getValue()));
        DynamicObjectCollection feeBillDBs = QueryServiceHelper.query("cfm_feebill",
                "id,billno,org,creator,modifier,modifytime,createtime", new QFilter[]{feeFilter});

        // Captured before the delete so that the recreated bills keep their audit fields.
        // Collectors.toMap throws IllegalStateException on a repeated id, so each fee bill must
        // appear once in this result.
        Map<Long, Object> idCreatorMap = feeBillDBs.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o.get("creator")));
        Map<Long, Object> idmodifierMap = feeBillDBs.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o.get("modifier")));
        Map<Long, Object> idCreatetimeMap = feeBillDBs.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o.get("createtime")));
        Map<Long, Object> idModifytimeMap = feeBillDBs.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o.get("modifytime")));

        // 删除生成费用申请单
        DeleteServiceHelper.delete("cfm_feebill",new QFilter[]{feeFilter});
        // The delete above runs whether or not the history has rows. An empty history, or one with
        // no generated rows, leaves info with no generated fee bills at all.
        if (!hisFeeDetails.isEmpty()) {
            // 生成费用申请单
            List<DynamicObject> hisLinkgenFeeEntrys = hisFeeDetails.stream().
                    filter(o -> FeeSourceEnum.LINKGEN.getValue().equals(o.getString("feesource")))
                    .collect(Collectors.toList());
            if (hisLinkgenFeeEntrys.size() <= 0){
                return;
            }

            List<DynamicObject> needSaveFeeBillLists = new ArrayList<>(hisLinkgenFeeEntrys.size());
            // 当前单据组织
            Long thisOrgId = info.getDynamicObject("org").getLong("id");
            // Each history row becomes its own fee bill with exactly one entry, under info's org
            // and info's billstatus.
            for (DynamicObject hisLinkgenFeeEntry : hisLinkgenFeeEntrys) {
                DynamicObject feeBillDo = BusinessDataServiceHelper.newDynamicObject("cfm_feebill");
                // Reusing the stored ids, together with the entry id set below, keeps the
                // recreated bills under the identities they had before the delete.
                Long feeBillId = hisLinkgenFeeEntry.getLong("feebillid");
                feeBillDo.set("id", feeBillId);
                feeBillDo.set("billno", hisLinkgenFeeEntry.getString("feebillnum"));
                feeBillDo.set("org", thisOrgId);
                feeBillDo.set("feescheme", getIdByBaseDo(hisLinkgenFeeEntry, "feescheme"));
                feeBillDo.set("feetype", getIdByBaseDo(hisLinkgenFeeEntry, "feetype"));
                feeBillDo.set("paydate", hisLinkgenFeeEntry.getDate("feepaydate"));
                feeBillDo.set("currency", getIdByBaseDo(hisLinkgenFeeEntry,"feecurrency"));
                feeBillDo.set("payamt", hisLinkgenFeeEntry.getBigDecimal("feeamt"));
                feeBillDo.set("amountrate", hisLinkgenFeeEntry.getBigDecimal("feerate"));
                feeBillDo.set("settlementtype", getIdByBaseDo(hisLinkgenFeeEntry, "feesettletype"));
                feeBillDo.set("feeacctbank", getIdByBaseDo(hisLinkgenFeeEntry, "feeacctbank"));
                feeBillDo.set("oppunittype", hisLinkgenFeeEntry.getString("feeoppunittype"));
                feeBillDo.set("oppunit", getIdByBaseDo(hisLinkgenFeeEntry, "feeoppunit"));
                feeBillDo.set("oppunittext", hisLinkgenFeeEntry.getString("feeoppunittext"));
                feeBillDo.set("oppacctbank", hisLinkgenFeeEntry.getString("feeoppacctbank"));
                feeBillDo.set("oppbebank", getIdByBaseDo(hisLinkgenFeeEntry,"feeoppbebank"));
                feeBillDo.set("billstatus", info.getString("billstatus"));
                feeBillDo.set("feesource", hisLinkgenFeeEntry.getString("feesource"));
                feeBillDo.set("issettle", hisLinkgenFeeEntry.getBoolean("feeissettle"));
                // 设置系统属性字段
                setSysBillDefaultVal(idCreatorMap, idmodifierMap, idCreatetimeMap, idModifytimeMap, feeBillDo, feeBillId);
                // Marks the recreated bills as coming from this module.
                feeBillDo.set("appsource", "lc");
                // 费用申请单分录
                DynamicObjectCollection entrys = feeBillDo.getDynamicObjectCollection("entry");
                DynamicObject entry = entrys.addNew();
                // 产品类型
                entry.set("producttype", getProductBaseId(hisLinkgenFeeEntry.getString("feeproducttype")));
                // The source number and id tie the entry back to info, which is what the next
                // query on entry.srcbillid finds.
                entry.set("srcbillno", info.getString("billno"));
                lcBizDeal(info, productTypeEnum, entry);
                entry.set("srcbillid", info.getLong("id"));
                // The whole fee is assigned to this one entry, so feedetailamt equals the bill's
                // payamt.
                entry.set("feeratio", 100);
                entry.set("feedetailamt", hisLinkgenFeeEntry.getBigDecimal("feeamt"));
                entry.set("remark", hisLinkgenFeeEntry.getString("feeremark"));
                entry.set("id", hisLinkgenFeeEntry.getLong("feebillentryid"));
                entry.set("excrate", hisLinkgenFeeEntry.getBigDecimal("excrate"));
                needSaveFeeBillLists.add(feeBillDo);
            }
            if (EmptyUtil.isNoEmpty(needSaveFeeBillLists)){
                // Saved in one batch. The guard is only reached with at least one generated row,
                // so it normally holds.
                SaveServiceHelper.save(needSaveFeeBillLists.toArray(new DynamicObject[0]));
            }
        }
    }

    /* 根据枚举value查询枚举id*/
    private static Long getProductBaseId(String value) {
        // Reverse of getFeeProductTypeNum: finds the enum whose value matches and returns its id
        // as a Long, or 0L when none matches.
        for (ProductTypeEnum productType : ProductTypeEnum.values()) {
            if (value.equals(productType.getValue())) {
                return Long.valueOf(productType.getId());
            }
        }
        return 0L;
    }

    /**
     * 设置系统属性字段
     *
     * @param idCreatorMap    创建人
     * @param idmodifierMap   修改人
     * @param idCreatetimeMap 创建时间
     * @param idModifytimeMap 修改时间
     * @param feeBillDo       费用申请单
     * @param feeBillId       费用申请单id
     */
    private static void setSysBillDefaultVal(Map<Long, Object> idCreatorMap, Map<Long, Object> idmodifierMap,
                                             Map<Long, Object> idCreatetimeMap, Map<Long, Object> idModifytimeMap,
                                             DynamicObject feeBillDo, Long feeBillId) {
        // For each of the four audit fields, the value captured from the deleted bill is used when
        // present. Otherwise the field falls back to the current time or, for creator and
        // modifier, the current user. A bill id absent from the maps therefore gets fresh values
        // throughout.
        Object createTime = idCreatetimeMap.get(feeBillId);
        if (EmptyUtil.isNoEmpty(createTime)) {
            feeBillDo.set("createtime", createTime);
        } else {
            feeBillDo.set("createtime", DateUtils.getCurrentTime());

        }
        Object modifyTime = idModifytimeMap.get(feeBillId);
        if (EmptyUtil.isNoEmpty(modifyTime)) {
            feeBillDo.set("modifytime", modifyTime);
        } else {
            feeBillDo.set("modifytime", DateUtils.getCurrentTime());
        }

        // The request user id is parsed to a long, so a non-numeric id would raise
        // NumberFormatException here.
        long user = Long.parseLong(RequestContext.get().getUserId());
        Object creator = idCreatorMap.get(feeBillId);
        if (EmptyUtil.isNoEmpty(creator)) {
            feeBillDo.set("creator", creator);
        } else {
            feeBillDo.set("creator", user);
        }

        Object modifier = idmodifierMap.get(feeBillId);
        if (EmptyUtil.isNoEmpty(modifier)) {
            feeBillDo.set("modifier", modifier);
        } else {
            feeBillDo.set("modifier", user);
        }

    }

    /**
     * 信用证业务处理
     *
     * @param info
     * @param typeEnum
     * @param entry
     */
    private static void lcBizDeal(DynamicObject info, ProductTypeEnum typeEnum, DynamicObject entry) {
        // Letter type: the number comes from info's creditno. Arrival and presentation types: it
        // comes from the linked letter's number, and arrisubno from info's arrivalno text.
        // Forfaiting: arrivalno is read as a reference whose own arrivalno is copied. Any other
        // entity leaves both fields unset. Missing references only skip that field.
        String entityName = typeEnum.getEntity();
        if (ProductTypeEnum.LC_LETTER.getEntity().equals(entityName)) {
            entry.set("creditno", info.getString("creditno"));
        } else if (ProductTypeEnum.LC_ARRIVAL.getEntity().equals(entityName)
                || ProductTypeEnum.LC_PRESENT.getEntity().equals(entityName)) {
            DynamicObject letterCredit = info.getDynamicObject("lettercredit");
            if (EmptyUtil.isNoEmpty(letterCredit)) {
                entry.set("creditno", letterCredit.getString("number"));
            }
            entry.set("arrisubno", info.getString("arrivalno"));
        } else if (ProductTypeEnum.LC_FORFAIT.getEntity().equals(entityName)) {
            DynamicObject letterCredit = info.getDynamicObject("lettercredit");
            if (EmptyUtil.isNoEmpty(letterCredit)) {
                entry.set("creditno", letterCredit.getString("number"));
            }
            DynamicObject arrivalno = info.getDynamicObject("arrivalno");
            if (EmptyUtil.isNoEmpty(arrivalno)) {
                entry.set("arrisubno", arrivalno.getString("arrivalno"));
            }
        }
    }

    /* 根据基础资料数据包获取id*/
    private static Long getIdByBaseDo(DynamicObject info, String propKey) {
        // Empty references become 0L instead of null, so the new fee bill gets an explicit zero
        // id.
        DynamicObject propVal = info.getDynamicObject(propKey);
        return EmptyUtil.isEmpty(propVal) ? 0L : propVal.getLong("id");
    }

    /**
     * 获取费用申请单产品类型编码
     *
     * @param feeBill
     * @return
     */
    private static String getFeeProductTypeNum(DynamicObject feeBill) {
        // The queried product type id is compared as a string against each enum id. When nothing
        // matches, an empty string is stored.
        String productTypeId = String.valueOf(feeBill.get("entry.producttype"));
        for (ProductTypeEnum productType : ProductTypeEnum.values()) {
            if (productTypeId.equals(productType.getId())) {
                return productType.getValue();
            }
        }
        return "";
    }

}
