/*
 * Checks writeBackArrival against stored arrivals and one letter of credit: on save an arrival
 * named by a bill row should take the bill id, the row amount and the bill currency and be flagged
 * "1" with its letter; on delete the arrival is reset and the letter flagged "0" only when none of
 * its arrivals still has interest. setUp empties both entities and saves letter 100 with arrivals
 * 201 and 202, so tests don't see each other's writes. Bills are built unsaved and records are
 * read back through TmcDataServiceHelper.load.
 */
package kd.tmc.lc.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 买方利息回写到单和信用证
 */
public class LcBuyerIntHelperTest {

    @BeforeEach
    public void setUp() {
        // Null filters match every record, so both entities start empty; bills are never stored
        // and need no clearing.
        DeleteServiceHelper.delete("lc_arrival", null);
        DeleteServiceHelper.delete("lc_lettercredit", null);
        save("lc_lettercredit", 100L, "buyerint", "0");
        save("lc_arrival", 201L, "lettercredit", 100L, "arrivalno", "AR-1");
        save("lc_arrival", 202L, "lettercredit", 100L);
    }

    @Test
    public void saveMarksArrivalsAndLetterCredit() {
        LcBuyerIntHelper.writeBackArrival(new DynamicObject[]{bill(300L, 201L, "1200.50", 202L, "800")}, false);

        DynamicObject arrival = load("lc_arrival", 201L);
        assertEquals("1", arrival.getString("buyerint"));
        assertEquals(300L, arrival.getLong("buyerintid"));
        // compareTo is used because BigDecimal.equals also compares scale, so 1200.50 would not
        // equal 1200.5.
        assertEquals(0, new BigDecimal("1200.50").compareTo(arrival.getBigDecimal("buyerintamt")));
        // The currency is compared by primary key, since a reference held as the id 1 reads back
        // as a record holding only that id.
        assertEquals(1L, arrival.getDynamicObject("intcurrency").getPkValue());
        assertEquals("AR-1", arrival.getString("arrivalno"));
        assertEquals(0, new BigDecimal("800").compareTo(load("lc_arrival", 202L).getBigDecimal("buyerintamt")));
        assertEquals("1", load("lc_lettercredit", 100L).getString("buyerint"));
    }

    @Test
    public void deleteClearsArrivalsAndRecomputesLetterCredit() {
        DynamicObject first = bill(300L, 201L, "10");
        DynamicObject second = bill(301L, 202L, "20");
        LcBuyerIntHelper.writeBackArrival(new DynamicObject[]{first, second}, false);

        // Deleting bill 300 clears arrival 201 only; the letter stays "1" because arrival 202
        // still carries bill 301's interest.
        LcBuyerIntHelper.writeBackArrival(new DynamicObject[]{first}, true);
        DynamicObject arrival = load("lc_arrival", 201L);
        assertEquals("0", arrival.getString("buyerint"));
        // getLong reads a cleared or missing id as 0, and getDynamicObject reads null or 0 as no
        // reference.
        assertEquals(0L, arrival.getLong("buyerintid"));
        assertEquals(0, BigDecimal.ZERO.compareTo(arrival.getBigDecimal("buyerintamt")));
        assertNull(arrival.getDynamicObject("intcurrency"));
        assertEquals("1", load("lc_lettercredit", 100L).getString("buyerint"));

        // With 202 cleared too, no arrival of letter 100 carries interest, so the letter is
        // recomputed to "0".
        LcBuyerIntHelper.writeBackArrival(new DynamicObject[]{second}, true);
        assertEquals("0", load("lc_lettercredit", 100L).getString("buyerint"));
    }

    @Test
    public void laterRowForOneArrivalWins() {
        // Both bills name arrival 201 in one call; the expected result is that of the later bill
        // in the array, 301 with 20.
        LcBuyerIntHelper.writeBackArrival(new DynamicObject[]{bill(300L, 201L, "10"), bill(301L, 201L, "20")}, false);

        DynamicObject arrival = load("lc_arrival", 201L);
        assertEquals(301L, arrival.getLong("buyerintid"));
        assertEquals(0, new BigDecimal("20").compareTo(arrival.getBigDecimal("buyerintamt")));
    }

    @Test
    public void unknownArrivalIsSkippedNotCreated() {
        // Arrival 999 is not stored; arrival 201 in the same bill must still be written, so one
        // missing arrival does not stop the rest.
        LcBuyerIntHelper.writeBackArrival(new DynamicObject[]{bill(300L, 999L, "10", 201L, "20")}, false);

        assertNull(load("lc_arrival", 999L));
        assertEquals(300L, load("lc_arrival", 201L).getLong("buyerintid"));
    }

    @Test
    public void arrivalWithoutLetterCreditIsWrittenAndClearedAlone() {
        // A letter id of 0 reads as no reference, so arrival 203 belongs to no letter.
        save("lc_arrival", 203L, "lettercredit", 0);

        LcBuyerIntHelper.writeBackArrival(new DynamicObject[]{bill(300L, 203L, "10")}, false);

        assertEquals("1", load("lc_arrival", 203L).getString("buyerint"));
        assertEquals("0", load("lc_lettercredit", 100L).getString("buyerint"));

        // This bill mixes arrival 203, which has no letter, with 201 of letter 100; saving then
        // deleting it must still reset both and recompute letter 100 to "0".
        DynamicObject both = bill(301L, 203L, "10", 201L, "20");
        LcBuyerIntHelper.writeBackArrival(new DynamicObject[]{both}, false);
        LcBuyerIntHelper.writeBackArrival(new DynamicObject[]{both}, true);
        assertEquals("0", load("lc_arrival", 203L).getString("buyerint"));
        assertEquals("0", load("lc_lettercredit", 100L).getString("buyerint"));
    }

    /**
     * A buyer-interest bill in currency 1 with one entry row per arrival id and amount pair.
     */
    private static DynamicObject bill(Long id, Object... arrivalAmounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("lc_buyerint");
        bill.set("id", id);
        bill.set("currency", 1L);
        // arrivalAmounts is read as id and amount pairs; each amount must be a String or the cast
        // fails, and an odd count reads past the end.
        for (int i = 0; i < arrivalAmounts.length; i += 2) {
            DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
            row.set("arrival", arrivalAmounts[i]);
            row.set("obversionamt", new BigDecimal((String) arrivalAmounts[i + 1]));
        }
        return bill;
    }

    private static void save(String entityName, Long id, Object... fieldValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entityName);
        record.set("id", id);
        // fieldValues is read as name and value pairs; names must be Strings.
        for (int i = 0; i < fieldValues.length; i += 2) {
            record.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    private static DynamicObject load(String entityName, Long id) {
        DynamicObject[] records = TmcDataServiceHelper.load(entityName,
            "buyerint,buyerintid,buyerintamt,intcurrency,arrivalno", new QFilter[]{new QFilter("id", "=", id)});
        // Returns null when nothing matches, which unknownArrivalIsSkippedNotCreated uses to
        // assert that arrival 999 was not created.
        return records.length == 0 ? null : records[0];
    }
}
