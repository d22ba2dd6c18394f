/*
 * Plays the caller of the two letter-of-credit helpers against the in-memory store that stands in
 * for the platform's database: writes buyer interest back on save and on delete of a bill, then
 * copies a generated fee bill into a history record and rebuilds it from there. Prints what each
 * call left in the stored records.
 */
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.FeeSourceEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.lc.common.helper.LcBuyerIntHelper;
import kd.tmc.lc.common.helper.LcFeeDetailHelper;

/**
 * Before the first helper call, every record is saved with its id set and with references held as
 * bare ids; the helper calls then run in order: save write-back, delete write-back, history copy
 * and fee bill rebuild.
 */
public class LcHelperExample {

    public static void main(String[] args) {
        // Signs in user 7001 for the request; LcFeeDetailHelperTest expects fee bills that
        // updateFeeDetailBill has to recreate to carry this user as creator and modifier.
        RequestContext.get().setUserId("7001");

        DynamicObject letterCredit = newRecord("lc_lettercredit", 100L);
        letterCredit.set("number", "LC-2026-001");
        letterCredit.set("creditno", "LC-2026-001");
        letterCredit.set("billno", "LCB-001");
        letterCredit.set("org", 9L);
        letterCredit.set("billstatus", "C");
        letterCredit.set("buyerint", "0");
        DynamicObject arrival1 = newRecord("lc_arrival", 201L);
        // A reference may be held as a bare id: getDynamicObject reads 100L as a record holding
        // only that id, and QFilter compares a reference by its id, so the arrival counts as
        // belonging to letter 100.
        arrival1.set("lettercredit", 100L);
        DynamicObject arrival2 = newRecord("lc_arrival", 202L);
        arrival2.set("lettercredit", 100L);
        // The arrivals must be stored before the write-back, since LcBuyerIntHelperTest expects an
        // arrival id with no stored record to be skipped rather than created.
        SaveServiceHelper.save(new DynamicObject[]{letterCredit, arrival1, arrival2});

        // The buyer-interest bill is never saved; the helper is handed it directly and reads its
        // id, currency and entry rows.
        DynamicObject buyerInt = newRecord("lc_buyerint", 300L);
        buyerInt.set("currency", 1L);
        addRow(buyerInt, 201L, "1200.50");
        addRow(buyerInt, 202L, "800.00");

        // Per LcBuyerIntHelperTest, a save flags each named arrival "1", sets buyerintid to 300,
        // buyerintamt to its row's obversionamt (1200.50 and 800.00) and intcurrency to 1, and
        // flags letter 100 "1".
        LcBuyerIntHelper.writeBackArrival(new DynamicObject[]{buyerInt}, false);
        System.out.println("After writeBackArrival on save:");
        printBuyerInt();
        // On delete the same arrivals are reset to "0", 0, zero and no currency; because this one
        // bill covered both arrivals of letter 100, none keeps interest and the letter drops back
        // to "0".
        LcBuyerIntHelper.writeBackArrival(new DynamicObject[]{buyerInt}, true);
        System.out.println("After writeBackArrival on delete:");
        printBuyerInt();

        DynamicObject feeBill = newRecord("cfm_feebill", 400L);
        feeBill.set("billno", "FEE-001");
        feeBill.set("org", 9L);
        // Only fee bills with this fee source are copied into the history; LcFeeDetailHelperTest
        // shows a "manual" bill of the same document being left out.
        feeBill.set("feesource", FeeSourceEnum.LINKGEN.getValue());
        feeBill.set("currency", 1L);
        feeBill.set("payamt", new BigDecimal("350.00"));
        feeBill.set("creator", 6001L);
        feeBill.set("modifier", 6001L);
        feeBill.set("createtime", new Date(0L));
        feeBill.set("modifytime", new Date(0L));
        DynamicObject feeEntry = feeBill.getDynamicObjectCollection("entry").addNew();
        // The entry id is set by hand because the history row keeps it as feebillentryid and the
        // rebuild restores the entry under that id.
        feeEntry.set("id", 401L);
        feeEntry.set("srcbillid", 100L);
        // The bill entry holds the product type's id parsed to a Long, while the history row's
        // feeproducttype holds the enum's value.
        feeEntry.set("producttype", Long.valueOf(ProductTypeEnum.LC_LETTER.getId()));
        feeEntry.set("excrate", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[]{feeBill});

        DynamicObject history = newRecord("lc_history", 500L);
        LcFeeDetailHelper.saveHistoryFeeTabInfo(history, letterCredit);
        System.out.println("After saveHistoryFeeTabInfo, the history's fee rows:");
        for (DynamicObject row : history.getDynamicObjectCollection("feedetail")) {
            System.out.println("  seq " + row.get("seq") + ": bill " + row.get("feebillid") + " "
                + row.get("feebillnum") + ", entry " + row.get("feebillentryid") + ", product type "
                + row.get("feeproducttype") + ", amount " + row.get("feeamt"));
        }

        // Bill 400 is still stored, so the rebuild keeps its creator, modifier and epoch times but
        // takes org 9 and bill status "C" from the letter, and creditno from its creditno.
        LcFeeDetailHelper.updateFeeDetailBill(history, letterCredit, ProductTypeEnum.LC_LETTER);
        System.out.println("After updateFeeDetailBill, the letter's generated fee bills:");
        // Selecting entry fields makes the query yield one flat row per entry row whose srcbillid
        // is 100, with references flattened to their ids.
        for (DynamicObject row : QueryServiceHelper.query("cfm_feebill",
                "id,billno,org,creator,createtime,payamt,entry.id,entry.producttype,entry.creditno,entry.feedetailamt",
                new QFilter[]{new QFilter("entry.srcbillid", "=", 100L)})) {
            System.out.println("  bill " + row.get("id") + " " + row.get("billno") + ", org " + row.get("org")
                + ", creator " + row.get("creator") + ", created " + row.get("createtime") + ", amount " + row.get("payamt") + ", entry "
                + row.get("entry.id") + ", product type " + row.get("entry.producttype") + ", creditno "
                + row.get("entry.creditno") + ", detail amount " + row.get("entry.feedetailamt"));
        }
    }

    /**
     * Each record gets its id at once; the id conditions used in the queries match on it, and
     * getLong would read a missing id as 0.
     */
    private static DynamicObject newRecord(String entityName, Long id) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entityName);
        record.set("id", id);
        return record;
    }

    private static void addRow(DynamicObject buyerInt, Long arrivalId, String amount) {
        DynamicObject row = buyerInt.getDynamicObjectCollection("entry").addNew();
        row.set("arrival", arrivalId);
        // The amount is parsed from a string so it keeps its exact scale, for example 1200.50
        // stays two decimal places.
        row.set("obversionamt", new BigDecimal(amount));
    }

    private static void printBuyerInt() {
        // Null filters match every stored arrival; intcurrency prints as an id because the query
        // flattens references.
        for (DynamicObject arrival : QueryServiceHelper.query("lc_arrival",
                "id,buyerint,buyerintid,buyerintamt,intcurrency", null)) {
            System.out.println("  arrival " + arrival.get("id") + ": buyerint " + arrival.get("buyerint")
                + ", buyerintid " + arrival.get("buyerintid") + ", buyerintamt " + arrival.get("buyerintamt")
                + ", intcurrency " + arrival.get("intcurrency"));
        }
        // get(0) relies on letter 100 having been saved above; an empty result would throw.
        System.out.println("  letter of credit 100: buyerint " + QueryServiceHelper.query("lc_lettercredit",
            "buyerint", new QFilter[]{new QFilter("id", "=", 100L)}).get(0).get("buyerint"));
    }
}
