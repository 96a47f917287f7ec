/*
 * Reuses every CarparkVisitAuth field and accessor under table name ck_carpark_visit_auth_record.
 */
package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

@Table("ck_carpark_visit_auth_record")
public class CarparkVisitAuthRecord extends CarparkVisitAuth {

}
