/*
 * Keeps the buyer-interest markers on arrival documents and their letters of credit in line with a
 * set of buyer-interest bills that are being saved or deleted. writeBackArrival collects the
 * arrivals named in the bills' entry rows, then either fills or clears their buyerint, buyerintid,
 * buyerintamt and intcurrency fields and saves them. It then passes the same arrivals to
 * writeBackLetterCredit, which sets or recomputes each linked letter of credit's buyerint flag.
 * The arrival save has to come first, because the recompute on delete queries the database for
 * arrivals that are still flagged.
 */
package kd.tmc.lc.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 
 * 生成买方利息
 * 影响的字段：
 * 信用证：买方利息
 * 到单：买方利息、买方利息ID、买方利息金额、买方利息币别、
 *
 */
public class LcBuyerIntHelper {

    /**
     * Entry point. isDelete chooses between clearing the four fields and filling them from the
     * bills. Both branches save the arrivals and then cascade to the letters of credit.
     */
    public static void writeBackArrival(DynamicObject[] dataEntities, boolean isDelete) {
        DynamicObject[] arrivals = getArrivalByBuyerInt(dataEntities);
        if (isDelete) {
            for (DynamicObject arrival : arrivals) {
                arrival.set("buyerint",             "0");
                arrival.set("buyerintid",           0);
                arrival.set("buyerintamt",          0);
                arrival.set("intcurrency",          0);
            }
        } else {
            // Arrivals are loaded by id, so their keys are unique. If two entry rows point at one
            // arrival, the later row's bill and amount overwrite the earlier one.
            Map<Object, DynamicObject> arrivalMap = Arrays.stream(arrivals)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
            for (DynamicObject buyerInt : dataEntities) {
                DynamicObjectCollection entry = buyerInt.getDynamicObjectCollection("entry");
                for (DynamicObject row : entry) {
                    // Arrival ids that the load did not return are skipped below rather than
                    // created.
                    Object arrivalId = row.getDynamicObject("arrival").getPkValue();
                    DynamicObject arrival = arrivalMap.get(arrivalId);
                    if (null == arrival) {
                        continue;
                    }
                    // Worked example: bill A has rows for arrivals 1 and 2. Each arrival gets
                    // buyerint "1", buyerintid A, A's currency, and that row's obversionamt as its
                    // own amount.
                    arrival.set("buyerint",             "1");
                    arrival.set("buyerintid",           buyerInt.getPkValue());
                    arrival.set("buyerintamt",          row.getBigDecimal("obversionamt"));
                    arrival.set("intcurrency",          buyerInt.getDynamicObject("currency"));
                }
            }
        }
        // Saved before the cascade, so that removeBuyerInt's query already sees the cleared flags
        // on these arrivals.
        SaveServiceHelper.update(arrivals);
        writeBackLetterCredit(arrivals, isDelete);
    }

    /**
     * 回写信用证买方利息标识
     * @param arrivals
     * @param isDelete
     */
    private static void writeBackLetterCredit(DynamicObject[] arrivals, boolean isDelete) {
        // Arrivals with no letter of credit are dropped here, so only linked letters are loaded
        // and touched.
        List<Object> letterCreditIds = Arrays.stream(arrivals)
            .map(v -> v.getDynamicObject("lettercredit"))
            .filter(EmptyUtil::isNoEmpty).map(DataEntityBase::getPkValue)
            .collect(Collectors.toList());
        DynamicObject[] letterCredits = TmcDataServiceHelper.load("lc_lettercredit", "buyerint",
            new QFilter[]{new QFilter("id", "in", letterCreditIds)});
        // On save, every linked letter is simply flagged. On delete, a letter stays flagged only
        // if some other arrival still carries buyer interest.
        if (isDelete) {
            removeBuyerInt(arrivals, letterCredits);
        } else {
            for (DynamicObject letterCredit : letterCredits) {
                letterCredit.set("buyerint", "1");
            }
        }
        SaveServiceHelper.update(letterCredits);
    }

    /**
     * 移除信用证买方利息标识
     * 
     */
    private static void removeBuyerInt(DynamicObject[] arrivals, DynamicObject[] letterCredits) {
        List<Object> letterCreditIds = Arrays.stream(letterCredits).map(DataEntityBase::getPkValue)
            .collect(Collectors.toList());
        // Reads the database for every arrival under these letters that is still flagged as having
        // buyer interest.
        QFilter filter = new QFilter("buyerint", "=", "1")
            .and("lettercredit", "in", letterCreditIds);
        DynamicObject[] buyerIntArrivals = TmcDataServiceHelper.load("lc_arrival", "id,lettercredit",
            new QFilter[]{filter});
        Map<Object, List<Object>> letterCreditMap = Arrays.stream(buyerIntArrivals)
            .collect(Collectors.groupingBy(v -> v.getDynamicObject("lettercredit").getPkValue(),
                Collectors.mapping(DataEntityBase::getPkValue, Collectors.toList())));
        // Takes the arrivals being cleared out of each letter's list, even if the query returned
        // them. Arrivals with no letter of credit are in no list.
        for (DynamicObject arrival : arrivals) {
            if (EmptyUtil.isEmpty(arrival.getDynamicObject("lettercredit"))) {
                continue;
            }
            Object letterCreditId = arrival.getDynamicObject("lettercredit").getPkValue();
            List<Object> arrivalIds = letterCreditMap.get(letterCreditId);
            if (EmptyUtil.isNoEmpty(arrivalIds)) {
                arrivalIds.remove(arrival.getPkValue());
            }
        }
        for (DynamicObject letterCredit : letterCredits) {
            // Worked example: letter L had flagged arrivals 1 and 2, and arrival 1 is being
            // cleared. The list becomes [2], so L keeps "1". If it becomes empty or L has no
            // entry, L gets "0".
            String buyerInt = EmptyUtil.isEmpty(letterCreditMap.get(letterCredit.getPkValue())) ? "0" : "1";
            letterCredit.set("buyerint",buyerInt);
        }
    }

    /**
     * 根据买方利息单获取到单
     * 
     * @param dataEntities
     * @return
     */
    private static DynamicObject[] getArrivalByBuyerInt(DynamicObject[] dataEntities) { 
        // Collects one id per entry row of every bill. Repeated ids do no harm, because the "in"
        // filter returns each arrival only once.
        List<Object> arrivalIds = new ArrayList<>(16);
        for (DynamicObject buyerInt : dataEntities) {
            DynamicObjectCollection entry = buyerInt.getDynamicObjectCollection("entry");
            arrivalIds.addAll(entry.stream()
                .map(v -> v.getDynamicObject("arrival").getPkValue()).collect(Collectors.toList()));
        }
        return TmcDataServiceHelper.load("lc_arrival", 
                "lettercredit,buyerint,buyerintid,buyerintamt,intcurrency",
                new QFilter[]{new QFilter("id", "in", arrivalIds)});
    }
}
