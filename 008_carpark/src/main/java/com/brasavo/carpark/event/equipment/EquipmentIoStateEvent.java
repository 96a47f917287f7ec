/*
 * Reports a change in an equipment's IO values as a DefaultCarparkEvent with id 875, holding the
 * arrays from before and after the change.
 */
package com.brasavo.carpark.event.equipment;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.event.DefaultCarparkEvent;

public class EquipmentIoStateEvent extends DefaultCarparkEvent<Equipment> {

    private static final long serialVersionUID = -8801049924438843912L;
    /**
     * Both arrays are kept and returned by reference, not copied, so changing one outside the
     * event changes what the event reports.
     */
    private int[] oldIoValues;
    private int[] newIoValues;

    public EquipmentIoStateEvent(Equipment eq, int[] oldIoValues, int[] newIoValues) {
        super(eq, 875);
        this.oldIoValues = oldIoValues;
        this.newIoValues = newIoValues;
    }

    public int[] getOldIoValues() {
        return oldIoValues;
    }

    public void setOldIoValues(int[] oldIoValues) {
        this.oldIoValues = oldIoValues;
    }

    public int[] getNewIoValues() {
        return newIoValues;
    }

    public void setNewIoValues(int[] newIoValues) {
        this.newIoValues = newIoValues;
    }
}
