package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_presence_record DTO（场内记录）
 * <p>
 * A vehicle still in the car park: it holds the same columns as a pass record, under its own
 * table name.
 */
@Table("ck_carpark_presence_record")
public class CarparkPresenceRecord extends CarparkPassRecord {

}
