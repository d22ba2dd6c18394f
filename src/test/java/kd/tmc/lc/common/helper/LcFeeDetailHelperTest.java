/*
 * Checks LcFeeDetailHelper in two steps: saveHistoryFeeTabInfo copies a document's stored
 * generated fee bills into the history's feedetail rows, and updateFeeDetailBill rebuilds those
 * bills from the history, keeping ones still stored and recreating deleted ones. setUp leaves
 * three fee bills of document 100: 400 and 410 generated, with letter and arrival product types,
 * and 420 manual, plus an unsaved letter of credit 100 under org 8 as the document. The manual
 * bill is expected to be neither copied nor changed.
 */
package kd.tmc.lc.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.FeeSourceEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 历史记录费用明细与费用申请单
 */
public class LcFeeDetailHelperTest {

    /**
     * A fixed epoch date lets tests tell timestamps kept from the seeded bill apart from ones set
     * during the rebuild.
     */
    private static final Date CREATED = new Date(0L);

    private DynamicObject info;

    private DynamicObject history;

    @BeforeEach
    public void setUp() {
        // The signed-in user is expected as creator and modifier of the recreated bill 410.
        RequestContext.get().setUserId("7001");
        DeleteServiceHelper.delete("cfm_feebill", null);
        saveFeeBill(400L, FeeSourceEnum.LINKGEN.getValue(), ProductTypeEnum.LC_LETTER, "350");
        saveFeeBill(410L, FeeSourceEnum.LINKGEN.getValue(), ProductTypeEnum.LC_ARRIVAL, "90");
        saveFeeBill(420L, "manual", ProductTypeEnum.LC_LETTER, "10");
        info = BusinessDataServiceHelper.newDynamicObject("lc_lettercredit");
        info.set("id", 100L);
        info.set("billno", "LCB-001");
        info.set("org", 8L);
        info.set("billstatus", "C");
        info.set("creditno", "CR-1");
        history = BusinessDataServiceHelper.newDynamicObject("lc_history");
    }

    @Test
    public void historyCopiesGeneratedFeeBills() {
        LcFeeDetailHelper.saveHistoryFeeTabInfo(history, info);

        DynamicObjectCollection rows = history.getDynamicObjectCollection("feedetail");
        // Two rows, for bills 400 and 410 in the order they were saved; bill 420 is left out
        // because its fee source is "manual".
        assertEquals(2, rows.size());
        DynamicObject first = rows.get(0);
        assertEquals(1, first.get("seq"));
        assertEquals(ProductTypeEnum.LC_LETTER.getValue(), first.get("feeproducttype"));
        assertEquals(400L, first.get("feebillid"));
        assertEquals(401L, first.get("feebillentryid"));
        assertEquals("FEE-400", first.get("feebillnum"));
        assertEquals(1L, first.get("feecurrency"));
        assertEquals(0, new BigDecimal("350").compareTo(first.getBigDecimal("feeamt")));
        // The exchange rate is copied from the bill entry, where saveFeeBill sets 7.1.
        assertEquals(0, new BigDecimal("7.1").compareTo(first.getBigDecimal("excrate")));
        DynamicObject second = rows.get(1);
        assertEquals(2, second.get("seq"));
        assertEquals(ProductTypeEnum.LC_ARRIVAL.getValue(), second.get("feeproducttype"));
        assertEquals(410L, second.get("feebillid"));
    }

    @Test
    public void historyKeepsRowsWithoutGeneratedFeeBills() {
        // The history already holds a row, and document 101 has no fee bills, so the copy finds
        // nothing and the existing row is expected to remain.
        history.getDynamicObjectCollection("feedetail").addNew().set("feebillid", 1L);
        info.set("id", 101L);

        LcFeeDetailHelper.saveHistoryFeeTabInfo(history, info);

        assertEquals(1L, history.getDynamicObjectCollection("feedetail").get(0).get("feebillid"));
    }

    @Test
    public void rebuildReplacesGeneratedFeeBills() {
        LcFeeDetailHelper.saveHistoryFeeTabInfo(history, info);
        // Bill 410 is deleted after the history was taken, so the rebuild has to recreate it from
        // its history row.
        DeleteServiceHelper.delete("cfm_feebill", new QFilter[]{new QFilter("id", "=", 410L)});
        // Taken before the rebuild, so a recreated bill's times must not be earlier than this.
        Date before = new Date();

        LcFeeDetailHelper.updateFeeDetailBill(history, info, ProductTypeEnum.LC_LETTER);

        DynamicObject kept = loadFeeBill(400L);
        // The kept bill takes org 8 and status "C" from the document but keeps creator 6001,
        // modifier 6002 and both epoch times.
        assertEquals(8L, kept.getLong("org"));
        assertEquals("C", kept.getString("billstatus"));
        assertEquals(6001L, kept.getLong("creator"));
        assertEquals(6002L, kept.getLong("modifier"));
        assertEquals(CREATED, kept.getDate("createtime"));
        assertEquals(CREATED, kept.getDate("modifytime"));
        DynamicObject entry = kept.getDynamicObjectCollection("entry").get(0);
        assertEquals(401L, entry.getLong("id"));
        assertEquals(Long.parseLong(ProductTypeEnum.LC_LETTER.getId()), entry.getLong("producttype"));
        assertEquals("LCB-001", entry.getString("srcbillno"));
        assertEquals(100L, entry.getLong("srcbillid"));
        // feeratio is compared as an Integer of 100, so it must be stored with that type.
        assertEquals(100, entry.get("feeratio"));
        assertEquals(0, new BigDecimal("350").compareTo(entry.getBigDecimal("feedetailamt")));

        DynamicObject recreated = loadFeeBill(410L);
        // The recreated bill keeps entry id 411 from the history row, but its creator, modifier
        // and times are those of the rebuild.
        assertEquals(411L, recreated.getDynamicObjectCollection("entry").get(0).getLong("id"));
        assertEquals(7001L, recreated.getLong("creator"));
        assertEquals(7001L, recreated.getLong("modifier"));
        assertFalse(recreated.getDate("createtime").before(before));
        assertFalse(recreated.getDate("modifytime").before(before));

        DynamicObject other = loadFeeBill(420L);
        assertEquals(9L, other.getLong("org"));
        // The manual bill keeps org 9 and never gets a bill status.
        assertNull(other.get("billstatus"));
    }

    @Test
    public void emptyHistoryLeavesNoGeneratedFeeBill() {
        // An empty history means both generated bills are deleted and none recreated, while manual
        // bill 420 stays.
        LcFeeDetailHelper.updateFeeDetailBill(history, info, ProductTypeEnum.LC_LETTER);

        assertNull(loadFeeBill(400L));
        assertNull(loadFeeBill(410L));
        assertEquals(9L, loadFeeBill(420L).getLong("org"));
    }

    @Test
    public void letterTakesCreditNoFromDocument() {
        DynamicObject entry = rebuiltEntry(ProductTypeEnum.LC_LETTER);

        // For a letter, creditno comes from the document's own creditno and arrisubno stays unset.
        assertEquals("CR-1", entry.getString("creditno"));
        assertNull(entry.get("arrisubno"));
    }

    @Test
    public void arrivalAndPresentationTakeLetterNumberAndArrivalNo() {
        DynamicObject letterCredit = BusinessDataServiceHelper.newDynamicObject("lc_lettercredit");
        letterCredit.set("number", "LC-NUM");
        // For arrival and presentation, creditno is expected from the number of the referenced
        // letter of credit and arrisubno from the document's arrivalno string.
        info.set("lettercredit", letterCredit);
        info.set("arrivalno", "AR-7");
        for (ProductTypeEnum type : new ProductTypeEnum[]{ProductTypeEnum.LC_ARRIVAL, ProductTypeEnum.LC_PRESENT}) {
            DynamicObject entry = rebuiltEntry(type);

            assertEquals("LC-NUM", entry.getString("creditno"), type.name());
            assertEquals("AR-7", entry.getString("arrisubno"), type.name());
        }
    }

    @Test
    public void forfaitingTakesArrivalNoFromReference() {
        DynamicObject arrival = BusinessDataServiceHelper.newDynamicObject("lc_arrival");
        arrival.set("arrivalno", "AR-9");
        // Here arrivalno holds a referenced arrival record; for forfaiting, arrisubno is expected
        // from that record's arrivalno.
        info.set("arrivalno", arrival);

        DynamicObject entry = rebuiltEntry(ProductTypeEnum.LC_FORFAIT);

        assertEquals("AR-9", entry.getString("arrisubno"));
    }

    private DynamicObject rebuiltEntry(ProductTypeEnum type) {
        LcFeeDetailHelper.saveHistoryFeeTabInfo(history, info);
        LcFeeDetailHelper.updateFeeDetailBill(history, info, type);
        // Bill 400 is still stored, so the rebuild keeps it and its first entry shows the fields
        // just filled.
        return loadFeeBill(400L).getDynamicObjectCollection("entry").get(0);
    }

    /**
     * A fee bill of document 100 under org 9, with one entry row whose id is the bill's id plus 1.
     */
    private static void saveFeeBill(Long id, String feeSource, ProductTypeEnum productType, String amount) {
        DynamicObject feeBill = BusinessDataServiceHelper.newDynamicObject("cfm_feebill");
        feeBill.set("id", id);
        feeBill.set("billno", "FEE-" + id);
        feeBill.set("org", 9L);
        feeBill.set("feesource", feeSource);
        feeBill.set("currency", 1L);
        feeBill.set("payamt", new BigDecimal(amount));
        feeBill.set("creator", 6001L);
        // Creator and modifier differ so the rebuild test can tell which field is kept.
        feeBill.set("modifier", 6002L);
        feeBill.set("createtime", CREATED);
        feeBill.set("modifytime", CREATED);
        DynamicObject entry = feeBill.getDynamicObjectCollection("entry").addNew();
        // The entry id is the bill id plus 1, giving 401 and 411, which the history and rebuild
        // tests check.
        entry.set("id", id + 1);
        entry.set("srcbillid", 100L);
        // The enum's id is a String, parsed here to the Long the entry holds.
        entry.set("producttype", Long.valueOf(productType.getId()));
        entry.set("excrate", new BigDecimal("7.1"));
        SaveServiceHelper.save(new DynamicObject[]{feeBill});
    }

    private static DynamicObject loadFeeBill(Long id) {
        DynamicObject[] feeBills = TmcDataServiceHelper.load("cfm_feebill",
            "org,billstatus,creator,modifier,createtime,modifytime,entry", new QFilter[]{new QFilter("id", "=", id)});
        // Returns null when no bill matches, which emptyHistoryLeavesNoGeneratedFeeBill relies on.
        return feeBills.length == 0 ? null : feeBills[0];
    }
}
