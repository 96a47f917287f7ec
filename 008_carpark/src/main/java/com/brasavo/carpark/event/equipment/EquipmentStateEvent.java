/*
 * Records an equipment moving from lastState to newState. The three-argument constructor fixes
 * event id 107, while the four-argument one lets a subclass supply its own id, as
 * RoadBarrierStateEvent does with 363.
 */
package com.brasavo.carpark.event.equipment;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.event.DefaultCarparkEvent;

/**
 * 设备状态事件类
 */
public class EquipmentStateEvent extends DefaultCarparkEvent<Equipment> {

    private static final long serialVersionUID = -4715767969260136368L;

    private EquipmentState lastState;
    private EquipmentState newState;

    /**
     * No constructor sets the int state values, so they read 0 until a caller sets them,
     * independently of the EquipmentState fields.
     */
    private int lastStateValue;
    private int newStateValue;

    public EquipmentStateEvent(Equipment equipment,
            EquipmentState lastState,
            EquipmentState newState) {
        // Delegates so that both constructors share one assignment path.
        this(107, equipment, lastState, newState);
    }

    public EquipmentStateEvent(int eventId, Equipment equipment,
            EquipmentState lastState,
            EquipmentState newState) {
        super(equipment, eventId);
        this.lastState = lastState;
        this.newState = newState;
    }

    public EquipmentState getLastState() {
        return lastState;
    }

    public void setLastState(EquipmentState lastState) {
        this.lastState = lastState;
    }

    public EquipmentState getNewState() {
        return newState;
    }

    public void setNewState(EquipmentState newState) {
        this.newState = newState;
    }

    public int getLastStateValue() {
        return lastStateValue;
    }

    public void setLastStateValue(int lastStateValue) {
        this.lastStateValue = lastStateValue;
    }

    public int getNewStateValue() {
        return newStateValue;
    }

    public void setNewStateValue(int newStateValue) {
        this.newStateValue = newStateValue;
    }
}
