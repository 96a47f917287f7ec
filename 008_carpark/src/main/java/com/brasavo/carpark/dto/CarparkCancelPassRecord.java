package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

/**
 * ck_carpark_cancel_pass_record DTO
 * 
 */
@Table("ck_carpark_cancel_pass_record")
public class CarparkCancelPassRecord extends CarparkPassRecord {

}
