package com.brasavo.carpark.dto;

import com.brasavo.framework.dao.Table;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Fields keep their snake_case names, and each getter and setter repeats that name after get or
 * set. Renaming a field therefore renames its accessors as well, and every caller of those
 * accessors must change with it.
 */
@Table("ck_carpark_pass_record")
public class CarparkPassRecord implements Cloneable {

    /**
     * All fields use wrapper types, not primitives, so every field starts as null until it is set.
     * Code that unboxes an Integer or Long getter into int or long throws NullPointerException on
     * a record where that field was never set.
     */
    private Long     id;
    private String   enter_record_no;
    private String   exit_record_no;

    private String   passport_no;
    private String   passport_number;
    private Integer  medium_type;
    private Integer  pass_type;
    private String   passport_type_no;
    private String   passport_type_name;

    private String   car_owner_no;
    private String   car_owner_name;
    private String   car_owner_addr;

    private String   area_no;
    private String   parent_area_no;
    private Integer  area_level;
    private String   area_name;

    /**
     * Date getters return the stored object itself, not a copy. A caller that changes the returned
     * Date also changes this record.
     */
    private Date     pass_time;
    private String   pass_plate;
    private String   pass_host_no;
    private String   pass_channel_no;
    private String   pass_duty_user_code;
    private String   pass_car_type_no;
    private String   plate_color;
    private String   car_logo;
    private String   car_color;

    private Date     enter_time;
    private String   enter_channel_no;
    private String   enter_channel_name;
    private String   enter_car_type_no;
    private String   enter_car_type_name;
    private String   enter_default_car_type_no;
    private String   enter_passport_type_no;
    private String   enter_plate;
    private Integer  enter_plate_source;
    private String   enter_obu_plate;
    private String   enter_reg_plate;
    private Date     enter_plate_modify_time;
    private String   enter_plate_modify_user_name;

    private String   enter_duty_no;
    private String   enter_host_no;
    private String   enter_host_name;
    private String   enter_duty_user_code;
    private String   enter_duty_user_name;
    private Integer  enter_lan_state;

    private String   enter_car_pic;
    private String   enter_plate_pic;
    private String   enter_face_pic;
    private String   enter_remark;
    private Date     enter_valid_date;
    /**
     * Money amounts use BigDecimal so that decimal sums stay exact. Compare them with compareTo,
     * not equals, because equals also compares scale: 1.0 and 1.00 are not equal but compare as 0.
     */
    private BigDecimal  enter_balance;
    private String   enter_job_sn;

    private Date     exit_time;
    private String   exit_channel_no;
    private String   exit_channel_name;
    private String   exit_car_type_no;
    private String   exit_car_type_name;
    private String   exit_default_car_type_no;
    private String   exit_plate;
    private Integer  exit_plate_source;
    private String   exit_obu_plate;
    private String   exit_reg_plate;

    private String   exit_host_no;
    private String   exit_host_name;
    private String   exit_duty_no;
    private String   exit_duty_user_code;
    private String   exit_duty_user_name;
    private Integer  exit_lan_state;

    private String   exit_car_pic;
    private String   exit_plate_pic;
    private String   exit_face_pic;
    private String   exit_remark;
    private Date     exit_valid_date;
    private BigDecimal  exit_balance;
    private Integer  exit_fee_time_length;
    private String   certificate_pic;

    /**
     * Charge, discount and payment amounts are stored separately. This class does not check that
     * they add up; any relation between them is kept by the code that sets them.
     */
    private BigDecimal  exit_should_charge;
    private Date     period_multi_start;
    private BigDecimal  period_multi_received;
    private BigDecimal  period_multi_free;
    private Date     next_period_multi_start;
    private BigDecimal  next_period_multi_cur;
    private Date     exit_fee_start_time;
    private BigDecimal  discount_money;

    private BigDecimal  already_paid;
    private Integer  already_paid_method;
    private Integer  already_paid_scene;
    private BigDecimal  cash_pay;
    private BigDecimal  deduct_money;

    private Integer  record_state;
    private Integer  carpark_id;
    private Integer  project_id;

    private Integer  discount_times;
    private String   discount_project_no;
    private String   discount_project_name;
    private Integer  discount_merchant_type;
    private String   discount_merchant_no;
    private String   discount_merchant_name;
    private String   take_plate_number;
    private Date     take_enter_time;

    private String   take_passport_type_no;
    private Integer  secret_free_payment;
    private Integer  pass_state_value;
    private Integer  discount_method;
    private Integer  discount_value;
    private Integer  discount_source;
    private Integer  already_paid_times;
    private Integer  already_paid_charge_org;
    private Date     already_paid_time;
    private Date     discount_time;

    private String   remove_user_code;
    private String   remove_user_name;
    private Date     remove_enter_time;
    private Date     remove_op_time;
    private String   record_no;

    private String   visit_auth_no;
    private Date     created_time;
    private String   enter_car_body_pic;
    private String   enter_car_trail_pic;
    private String   exit_car_body_pic;
    private String   exit_car_trail_pic;
    private String   occupy_space_reg_no;
    private String   occupy_plate;
    private Date     occupy_end_time;
    private String   occupy_passport_type_no;
    private String   change_plate;
    private Date     change_enter_time;
    private String   change_pass_type_no;
    private Integer  has_unpaid_order;
    private String   remark_data;

    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the enter_record_no
     */
    public String getEnter_record_no() {
        return enter_record_no;
    }

    /**
     * @param enter_record_no the enter_record_no to set
     */
    public void setEnter_record_no(String enter_record_no) {
        this.enter_record_no = enter_record_no;
    }

    /**
     * @return the exit_record_no
     */
    public String getExit_record_no() {
        return exit_record_no;
    }

    /**
     * @param exit_record_no the exit_record_no to set
     */
    public void setExit_record_no(String exit_record_no) {
        this.exit_record_no = exit_record_no;
    }

    /**
     * @return the passport_no
     */
    public String getPassport_no() {
        return passport_no;
    }

    /**
     * @param passport_no the passport_no to set
     */
    public void setPassport_no(String passport_no) {
        this.passport_no = passport_no;
    }

    /**
     * @return the passport_number
     */
    public String getPassport_number() {
        return passport_number;
    }

    /**
     * @param passport_number the passport_number to set
     */
    public void setPassport_number(String passport_number) {
        this.passport_number = passport_number;
    }

    /**
     * @return the medium_type
     */
    public Integer getMedium_type() {
        return medium_type;
    }

    /**
     * @param medium_type the medium_type to set
     */
    public void setMedium_type(Integer medium_type) {
        this.medium_type = medium_type;
    }

    /**
     * @return the pass_type
     */
    public Integer getPass_type() {
        return pass_type;
    }

    /**
     * @param pass_type the pass_type to set
     */
    public void setPass_type(Integer pass_type) {
        this.pass_type = pass_type;
    }

    /**
     * @return the passport_type_no
     */
    public String getPassport_type_no() {
        return passport_type_no;
    }

    /**
     * @param passport_type_no the passport_type_no to set
     */
    public void setPassport_type_no(String passport_type_no) {
        this.passport_type_no = passport_type_no;
    }

    /**
     * @return the passport_type_name
     */
    public String getPassport_type_name() {
        return passport_type_name;
    }

    /**
     * @param passport_type_name the passport_type_name to set
     */
    public void setPassport_type_name(String passport_type_name) {
        this.passport_type_name = passport_type_name;
    }

    /**
     * @return the car_owner_no
     */
    public String getCar_owner_no() {
        return car_owner_no;
    }

    /**
     * @param car_owner_no the car_owner_no to set
     */
    public void setCar_owner_no(String car_owner_no) {
        this.car_owner_no = car_owner_no;
    }

    /**
     * @return the car_owner_name
     */
    public String getCar_owner_name() {
        return car_owner_name;
    }

    /**
     * @param car_owner_name the car_owner_name to set
     */
    public void setCar_owner_name(String car_owner_name) {
        this.car_owner_name = car_owner_name;
    }

    /**
     * @return the car_owner_addr
     */
    public String getCar_owner_addr() {
        return car_owner_addr;
    }

    /**
     * @param car_owner_addr the car_owner_addr to set
     */
    public void setCar_owner_addr(String car_owner_addr) {
        this.car_owner_addr = car_owner_addr;
    }

    /**
     * @return the area_no
     */
    public String getArea_no() {
        return area_no;
    }

    /**
     * @param area_no the area_no to set
     */
    public void setArea_no(String area_no) {
        this.area_no = area_no;
    }

    /**
     * @return the parent_area_no
     */
    public String getParent_area_no() {
        return parent_area_no;
    }

    /**
     * @param parent_area_no the parent_area_no to set
     */
    public void setParent_area_no(String parent_area_no) {
        this.parent_area_no = parent_area_no;
    }

    /**
     * @return the area_level
     */
    public Integer getArea_level() {
        return area_level;
    }

    /**
     * @param area_level the area_level to set
     */
    public void setArea_level(Integer area_level) {
        this.area_level = area_level;
    }

    /**
     * @return the area_name
     */
    public String getArea_name() {
        return area_name;
    }

    public void setArea_name(String area_name) {
        this.area_name = area_name;
    }

    /**
     * @return the pass_time
     */
    public Date getPass_time() {
        return pass_time;
    }

    /**
     * @param pass_time the pass_time to set
     */
    public void setPass_time(Date pass_time) {
        this.pass_time = pass_time;
    }

    /**
     * @return the pass_plate
     */
    public String getPass_plate() {
        return pass_plate;
    }

    /**
     * @param pass_plate the pass_plate to set
     */
    public void setPass_plate(String pass_plate) {
        this.pass_plate = pass_plate;
    }

    /**
     * @return the pass_host_no
     */
    public String getPass_host_no() {
        return pass_host_no;
    }

    /**
     * @param pass_host_no the pass_host_no to set
     */
    public void setPass_host_no(String pass_host_no) {
        this.pass_host_no = pass_host_no;
    }

    /**
     * @return the pass_channel_no
     */
    public String getPass_channel_no() {
        return pass_channel_no;
    }

    /**
     * @param pass_channel_no the pass_channel_no to set
     */
    public void setPass_channel_no(String pass_channel_no) {
        this.pass_channel_no = pass_channel_no;
    }

    /**
     * @return the pass_duty_user_code
     */
    public String getPass_duty_user_code() {
        return pass_duty_user_code;
    }

    /**
     * @param pass_duty_user_code the pass_duty_user_code to set
     */
    public void setPass_duty_user_code(String pass_duty_user_code) {
        this.pass_duty_user_code = pass_duty_user_code;
    }

    /**
     * @return the pass_car_type_no
     */
    public String getPass_car_type_no() {
        return pass_car_type_no;
    }

    /**
     * @param pass_car_type_no the pass_car_type_no to set
     */
    public void setPass_car_type_no(String pass_car_type_no) {
        this.pass_car_type_no = pass_car_type_no;
    }

    /**
     * @return the plate_color
     */
    public String getPlate_color() {
        return plate_color;
    }

    /**
     * @param plate_color the plate_color to set
     */
    public void setPlate_color(String plate_color) {
        this.plate_color = plate_color;
    }

    /**
     * @return the car_logo
     */
    public String getCar_logo() {
        return car_logo;
    }

    /**
     * @param car_logo the car_logo to set
     */
    public void setCar_logo(String car_logo) {
        this.car_logo = car_logo;
    }

    /**
     * @return the car_color
     */
    public String getCar_color() {
        return car_color;
    }

    /**
     * @param car_color the car_color to set
     */
    public void setCar_color(String car_color) {
        this.car_color = car_color;
    }

    /**
     * @return the enter_time
     */
    public Date getEnter_time() {
        return enter_time;
    }

    /**
     * @param enter_time the enter_time to set
     */
    public void setEnter_time(Date enter_time) {
        this.enter_time = enter_time;
    }

    /**
     * @return the enter_channel_no
     */
    public String getEnter_channel_no() {
        return enter_channel_no;
    }

    /**
     * @param enter_channel_no the enter_channel_no to set
     */
    public void setEnter_channel_no(String enter_channel_no) {
        this.enter_channel_no = enter_channel_no;
    }

    /**
     * @return the enter_channel_name
     */
    public String getEnter_channel_name() {
        return enter_channel_name;
    }

    /**
     * @param enter_channel_name the enter_channel_name to set
     */
    public void setEnter_channel_name(String enter_channel_name) {
        this.enter_channel_name = enter_channel_name;
    }

    /**
     * @return the enter_car_type_no
     */
    public String getEnter_car_type_no() {
        return enter_car_type_no;
    }

    /**
     * @param enter_car_type_no the enter_car_type_no to set
     */
    public void setEnter_car_type_no(String enter_car_type_no) {
        this.enter_car_type_no = enter_car_type_no;
    }

    /**
     * @return the enter_car_type_name
     */
    public String getEnter_car_type_name() {
        return enter_car_type_name;
    }

    /**
     * @param enter_car_type_name the enter_car_type_name to set
     */
    public void setEnter_car_type_name(String enter_car_type_name) {
        this.enter_car_type_name = enter_car_type_name;
    }

    /**
     * @return the enter_default_car_type_no
     */
    public String getEnter_default_car_type_no() {
        return enter_default_car_type_no;
    }

    public void setEnter_default_car_type_no(String enter_default_car_type_no) {
        this.enter_default_car_type_no = enter_default_car_type_no;
    }

    public String getEnter_passport_type_no() {
        return enter_passport_type_no;
    }

    public void setEnter_passport_type_no(String enter_passport_type_no) {
        this.enter_passport_type_no = enter_passport_type_no;
    }

    /**
     * @return the enter_plate
     */
    public String getEnter_plate() {
        return enter_plate;
    }

    /**
     * @param enter_plate the enter_plate to set
     */
    public void setEnter_plate(String enter_plate) {
        this.enter_plate = enter_plate;
    }

    /**
     * @return the enter_plate_source
     */
    public Integer getEnter_plate_source() {
        return enter_plate_source;
    }

    /**
     * @param enter_plate_source the enter_plate_source to set
     */
    public void setEnter_plate_source(Integer enter_plate_source) {
        this.enter_plate_source = enter_plate_source;
    }

    /**
     * @return the enter_obu_plate
     */
    public String getEnter_obu_plate() {
        return enter_obu_plate;
    }

    /**
     * @param enter_obu_plate the enter_obu_plate to set
     */
    public void setEnter_obu_plate(String enter_obu_plate) {
        this.enter_obu_plate = enter_obu_plate;
    }

    /**
     * @return the enter_reg_plate
     */
    public String getEnter_reg_plate() {
        return enter_reg_plate;
    }

    /**
     * @param enter_reg_plate the enter_reg_plate to set
     */
    public void setEnter_reg_plate(String enter_reg_plate) {
        this.enter_reg_plate = enter_reg_plate;
    }

    /**
     * @return the enter_plate_modify_time
     */
    public Date getEnter_plate_modify_time() {
        return enter_plate_modify_time;
    }

    /**
     * @param enter_plate_modify_time the enter_plate_modify_time to set
     */
    public void setEnter_plate_modify_time(Date enter_plate_modify_time) {
        this.enter_plate_modify_time = enter_plate_modify_time;
    }

    public String getEnter_plate_modify_user_name() {
        return enter_plate_modify_user_name;
    }

    public void setEnter_plate_modify_user_name(String enter_plate_modify_user_name) {
        this.enter_plate_modify_user_name = enter_plate_modify_user_name;
    }

    public String getEnter_duty_no() {
        return enter_duty_no;
    }

    public void setEnter_duty_no(String enter_duty_no) {
        this.enter_duty_no = enter_duty_no;
    }

    /**
     * @return the enter_host_no
     */
    public String getEnter_host_no() {
        return enter_host_no;
    }

    /**
     * @param enter_host_no the enter_host_no to set
     */
    public void setEnter_host_no(String enter_host_no) {
        this.enter_host_no = enter_host_no;
    }

    /**
     * @return the enter_host_name
     */
    public String getEnter_host_name() {
        return enter_host_name;
    }

    /**
     * @param enter_host_name the enter_host_name to set
     */
    public void setEnter_host_name(String enter_host_name) {
        this.enter_host_name = enter_host_name;
    }

    /**
     * @return the enter_duty_user_code
     */
    public String getEnter_duty_user_code() {
        return enter_duty_user_code;
    }

    /**
     * @param enter_duty_user_code the enter_duty_user_code to set
     */
    public void setEnter_duty_user_code(String enter_duty_user_code) {
        this.enter_duty_user_code = enter_duty_user_code;
    }

    /**
     * @return the enter_duty_user_name
     */
    public String getEnter_duty_user_name() {
        return enter_duty_user_name;
    }

    /**
     * @param enter_duty_user_name the enter_duty_user_name to set
     */
    public void setEnter_duty_user_name(String enter_duty_user_name) {
        this.enter_duty_user_name = enter_duty_user_name;
    }

    /**
     * @return the enter_lan_state
     */
    public Integer getEnter_lan_state() {
        return enter_lan_state;
    }

    /**
     * @param enter_lan_state the enter_lan_state to set
     */
    public void setEnter_lan_state(Integer enter_lan_state) {
        this.enter_lan_state = enter_lan_state;
    }

    /**
     * @return the enter_car_pic
     */
    public String getEnter_car_pic() {
        return enter_car_pic;
    }

    /**
     * @param enter_car_pic the enter_car_pic to set
     */
    public void setEnter_car_pic(String enter_car_pic) {
        this.enter_car_pic = enter_car_pic;
    }

    /**
     * @return the enter_plate_pic
     */
    public String getEnter_plate_pic() {
        return enter_plate_pic;
    }

    /**
     * @param enter_plate_pic the enter_plate_pic to set
     */
    public void setEnter_plate_pic(String enter_plate_pic) {
        this.enter_plate_pic = enter_plate_pic;
    }

    /**
     * @return the enter_face_pic
     */
    public String getEnter_face_pic() {
        return enter_face_pic;
    }

    /**
     * @param enter_face_pic the enter_face_pic to set
     */
    public void setEnter_face_pic(String enter_face_pic) {
        this.enter_face_pic = enter_face_pic;
    }

    /**
     * @return the enter_remark
     */
    public String getEnter_remark() {
        return enter_remark;
    }

    /**
     * @param enter_remark the enter_remark to set
     */
    public void setEnter_remark(String enter_remark) {
        this.enter_remark = enter_remark;
    }

    /**
     * @return the enter_valid_date
     */
    public Date getEnter_valid_date() {
        return enter_valid_date;
    }

    /**
     * @param enter_valid_date the enter_valid_date to set
     */
    public void setEnter_valid_date(Date enter_valid_date) {
        this.enter_valid_date = enter_valid_date;
    }

    public BigDecimal getEnter_balance() {
        return enter_balance;
    }

    /**
     * @param enter_balance the enter_balance to set
     */
    public void setEnter_balance(BigDecimal enter_balance) {
        this.enter_balance = enter_balance;
    }

    public String getEnter_job_sn() {
        return enter_job_sn;
    }

    public void setEnter_job_sn(String enter_job_sn) {
        this.enter_job_sn = enter_job_sn;
    }

    /**
     * @return the exit_time
     */
    public Date getExit_time() {
        return exit_time;
    }

    /**
     * @param exit_time the exit_time to set
     */
    public void setExit_time(Date exit_time) {
        this.exit_time = exit_time;
    }

    /**
     * @return the exit_channel_no
     */
    public String getExit_channel_no() {
        return exit_channel_no;
    }

    /**
     * @param exit_channel_no the exit_channel_no to set
     */
    public void setExit_channel_no(String exit_channel_no) {
        this.exit_channel_no = exit_channel_no;
    }

    /**
     * @return the exit_channel_name
     */
    public String getExit_channel_name() {
        return exit_channel_name;
    }

    /**
     * @param exit_channel_name the exit_channel_name to set
     */
    public void setExit_channel_name(String exit_channel_name) {
        this.exit_channel_name = exit_channel_name;
    }

    /**
     * @return the exit_car_type_no
     */
    public String getExit_car_type_no() {
        return exit_car_type_no;
    }

    /**
     * @param exit_car_type_no the exit_car_type_no to set
     */
    public void setExit_car_type_no(String exit_car_type_no) {
        this.exit_car_type_no = exit_car_type_no;
    }

    public String getExit_car_type_name() {
        return exit_car_type_name;
    }

    public void setExit_car_type_name(String exit_car_type_name) {
        this.exit_car_type_name = exit_car_type_name;
    }

    public String getExit_default_car_type_no() {
        return exit_default_car_type_no;
    }

    public void setExit_default_car_type_no(String exit_default_car_type_no) {
        this.exit_default_car_type_no = exit_default_car_type_no;
    }

    /**
     * @return the exit_plate
     */
    public String getExit_plate() {
        return exit_plate;
    }

    /**
     * @param exit_plate the exit_plate to set
     */
    public void setExit_plate(String exit_plate) {
        this.exit_plate = exit_plate;
    }

    /**
     * @return the exit_plate_source
     */
    public Integer getExit_plate_source() {
        return exit_plate_source;
    }

    /**
     * @param exit_plate_source the exit_plate_source to set
     */
    public void setExit_plate_source(Integer exit_plate_source) {
        this.exit_plate_source = exit_plate_source;
    }

    /**
     * @return the exit_obu_plate
     */
    public String getExit_obu_plate() {
        return exit_obu_plate;
    }

    /**
     * @param exit_obu_plate the exit_obu_plate to set
     */
    public void setExit_obu_plate(String exit_obu_plate) {
        this.exit_obu_plate = exit_obu_plate;
    }

    /**
     * @return the exit_reg_plate
     */
    public String getExit_reg_plate() {
        return exit_reg_plate;
    }

    /**
     * @param exit_reg_plate the exit_reg_plate to set
     */
    public void setExit_reg_plate(String exit_reg_plate) {
        this.exit_reg_plate = exit_reg_plate;
    }

    /**
     * @return the exit_host_no
     */
    public String getExit_host_no() {
        return exit_host_no;
    }

    /**
     * @param exit_host_no the exit_host_no to set
     */
    public void setExit_host_no(String exit_host_no) {
        this.exit_host_no = exit_host_no;
    }

    /**
     * @return the exit_host_name
     */
    public String getExit_host_name() {
        return exit_host_name;
    }

    /**
     * @param exit_host_name the exit_host_name to set
     */
    public void setExit_host_name(String exit_host_name) {
        this.exit_host_name = exit_host_name;
    }

    /**
     * @return the exit_duty_no
     */
    public String getExit_duty_no() {
        return exit_duty_no;
    }

    /**
     * @param exit_duty_no the exit_duty_no to set
     */
    public void setExit_duty_no(String exit_duty_no) {
        this.exit_duty_no = exit_duty_no;
    }

    /**
     * @return the exit_duty_user_code
     */
    public String getExit_duty_user_code() {
        return exit_duty_user_code;
    }

    /**
     * @param exit_duty_user_code the exit_duty_user_code to set
     */
    public void setExit_duty_user_code(String exit_duty_user_code) {
        this.exit_duty_user_code = exit_duty_user_code;
    }

    /**
     * @return the exit_duty_user_name
     */
    public String getExit_duty_user_name() {
        return exit_duty_user_name;
    }

    /**
     * @param exit_duty_user_name the exit_duty_user_name to set
     */
    public void setExit_duty_user_name(String exit_duty_user_name) {
        this.exit_duty_user_name = exit_duty_user_name;
    }

    /**
     * @return the exit_lan_state
     */
    public Integer getExit_lan_state() {
        return exit_lan_state;
    }

    /**
     * @param exit_lan_state the exit_lan_state to set
     */
    public void setExit_lan_state(Integer exit_lan_state) {
        this.exit_lan_state = exit_lan_state;
    }

    /**
     * @return the exit_car_pic
     */
    public String getExit_car_pic() {
        return exit_car_pic;
    }

    /**
     * @param exit_car_pic the exit_car_pic to set
     */
    public void setExit_car_pic(String exit_car_pic) {
        this.exit_car_pic = exit_car_pic;
    }

    /**
     * @return the exit_plate_pic
     */
    public String getExit_plate_pic() {
        return exit_plate_pic;
    }

    /**
     * @param exit_plate_pic the exit_plate_pic to set
     */
    public void setExit_plate_pic(String exit_plate_pic) {
        this.exit_plate_pic = exit_plate_pic;
    }

    /**
     * @return the exit_face_pic
     */
    public String getExit_face_pic() {
        return exit_face_pic;
    }

    /**
     * @param exit_face_pic the exit_face_pic to set
     */
    public void setExit_face_pic(String exit_face_pic) {
        this.exit_face_pic = exit_face_pic;
    }

    /**
     * @return the exit_remark
     */
    public String getExit_remark() {
        return exit_remark;
    }

    /**
     * @param exit_remark the exit_remark to set
     */
    public void setExit_remark(String exit_remark) {
        this.exit_remark = exit_remark;
    }

    /**
     * @return the exit_valid_date
     */
    public Date getExit_valid_date() {
        return exit_valid_date;
    }

    /**
     * @param exit_valid_date the exit_valid_date to set
     */
    public void setExit_valid_date(Date exit_valid_date) {
        this.exit_valid_date = exit_valid_date;
    }

    /**
     * @return the exit_balance
     */
    public BigDecimal getExit_balance() {
        return exit_balance;
    }

    /**
     * @param exit_balance the exit_balance to set
     */
    public void setExit_balance(BigDecimal exit_balance) {
        this.exit_balance = exit_balance;
    }

    public Integer getExit_fee_time_length() {
        return exit_fee_time_length;
    }

    public void setExit_fee_time_length(Integer exit_fee_time_length) {
        this.exit_fee_time_length = exit_fee_time_length;
    }

    public String getCertificate_pic() {
        return certificate_pic;
    }

    public void setCertificate_pic(String certificate_pic) {
        this.certificate_pic = certificate_pic;
    }

    /**
     * @return the exit_should_charge
     */
    public BigDecimal getExit_should_charge() {
        return exit_should_charge;
    }

    /**
     * @param exit_should_charge the exit_should_charge to set
     */
    public void setExit_should_charge(BigDecimal exit_should_charge) {
        this.exit_should_charge = exit_should_charge;
    }

    /**
     * @return the period_multi_start
     */
    public Date getPeriod_multi_start() {
        return period_multi_start;
    }

    /**
     * @param period_multi_start the period_multi_start to set
     */
    public void setPeriod_multi_start(Date period_multi_start) {
        this.period_multi_start = period_multi_start;
    }

    /**
     * @return the period_multi_received
     */
    public BigDecimal getPeriod_multi_received() {
        return period_multi_received;
    }

    /**
     * @param period_multi_received the period_multi_received to set
     */
    public void setPeriod_multi_received(BigDecimal period_multi_received) {
        this.period_multi_received = period_multi_received;
    }

    /**
     * @return the period_multi_free
     */
    public BigDecimal getPeriod_multi_free() {
        return period_multi_free;
    }

    /**
     * @param period_multi_free the period_multi_free to set
     */
    public void setPeriod_multi_free(BigDecimal period_multi_free) {
        this.period_multi_free = period_multi_free;
    }

    /**
     * @return the next_period_multi_start
     */
    public Date getNext_period_multi_start() {
        return next_period_multi_start;
    }

    /**
     * @param next_period_multi_start the next_period_multi_start to set
     */
    public void setNext_period_multi_start(Date next_period_multi_start) {
        this.next_period_multi_start = next_period_multi_start;
    }

    /**
     * @return the next_period_multi_cur
     */
    public BigDecimal getNext_period_multi_cur() {
        return next_period_multi_cur;
    }

    /**
     * @param next_period_multi_cur the next_period_multi_cur to set
     */
    public void setNext_period_multi_cur(BigDecimal next_period_multi_cur) {
        this.next_period_multi_cur = next_period_multi_cur;
    }

    /**
     * @return the exit_fee_start_time
     */
    public Date getExit_fee_start_time() {
        return exit_fee_start_time;
    }

    /**
     * @param exit_fee_start_time the exit_fee_start_time to set
     */
    public void setExit_fee_start_time(Date exit_fee_start_time) {
        this.exit_fee_start_time = exit_fee_start_time;
    }

    /**
     * @return the discount_money
     */
    public BigDecimal getDiscount_money() {
        return discount_money;
    }

    /**
     * @param discount_money the discount_money to set
     */
    public void setDiscount_money(BigDecimal discount_money) {
        this.discount_money = discount_money;
    }

    /**
     * @return the already_paid
     */
    public BigDecimal getAlready_paid() {
        return already_paid;
    }

    /**
     * @param already_paid the already_paid to set
     */
    public void setAlready_paid(BigDecimal already_paid) {
        this.already_paid = already_paid;
    }

    /**
     * @return the already_paid_method
     */
    public Integer getAlready_paid_method() {
        return already_paid_method;
    }

    /**
     * @param already_paid_method the already_paid_method to set
     */
    public void setAlready_paid_method(Integer already_paid_method) {
        this.already_paid_method = already_paid_method;
    }

    public Integer getAlready_paid_scene() {
        return already_paid_scene;
    }

    public void setAlready_paid_scene(Integer already_paid_scene) {
        this.already_paid_scene = already_paid_scene;
    }

    /**
     * @return the cash_pay
     */
    public BigDecimal getCash_pay() {
        return cash_pay;
    }

    /**
     * @param cash_pay the cash_pay to set
     */
    public void setCash_pay(BigDecimal cash_pay) {
        this.cash_pay = cash_pay;
    }

    public BigDecimal getDeduct_money() {
        return deduct_money;
    }

    public void setDeduct_money(BigDecimal deduct_money) {
        this.deduct_money = deduct_money;
    }

    /**
     * @return the record_state
     */
    public Integer getRecord_state() {
        return record_state;
    }

    /**
     * @param record_state the record_state to set
     */
    public void setRecord_state(Integer record_state) {
        this.record_state = record_state;
    }

    /**
     * @return the carpark_id
     */
    public Integer getCarpark_id() {
        return carpark_id;
    }

    /**
     * @param carpark_id the carpark_id to set
     */
    public void setCarpark_id(Integer carpark_id) {
        this.carpark_id = carpark_id;
    }

    public Integer getProject_id() {
        return project_id;
    }

    /**
     * The parameter name differs from the field name, but it still writes project_id.
     */
    public void setProject_id(Integer projectId) {
        this.project_id = projectId;
    }

    /**
     * @return the discount_times
     */
    public Integer getDiscount_times() {
        return discount_times;
    }

    /**
     * @param discount_times the discount_times to set
     */
    public void setDiscount_times(Integer discount_times) {
        this.discount_times = discount_times;
    }

    /**
     * @return the discount_project_no
     */
    public String getDiscount_project_no() {
        // Entry-side fields and exit-side fields are independent. Setting an exit value never
        // touches the matching entry value.
        return discount_project_no;
    }

    /**
     * @param discount_project_no the discount_project_no to set
     */
    public void setDiscount_project_no(String discount_project_no) {
        this.discount_project_no = discount_project_no;
    }

    /**
     * @return the discount_project_name
     */
    public String getDiscount_project_name() {
        return discount_project_name;
    }

    public void setDiscount_project_name(String discount_project_name) {
        this.discount_project_name = discount_project_name;
    }

    public Integer getDiscount_merchant_type() {
        return discount_merchant_type;
    }

    public void setDiscount_merchant_type(Integer discount_merchant_type) {
        this.discount_merchant_type = discount_merchant_type;
    }

    public String getDiscount_merchant_no() {
        return discount_merchant_no;
    }

    public void setDiscount_merchant_no(String discount_merchant_no) {
        this.discount_merchant_no = discount_merchant_no;
    }

    public String getDiscount_merchant_name() {
        return discount_merchant_name;
    }

    public void setDiscount_merchant_name(String discount_merchant_name) {
        this.discount_merchant_name = discount_merchant_name;
    }

    public String getTake_plate_number() {
        return take_plate_number;
    }

    public void setTake_plate_number(String take_plate_number) {
        this.take_plate_number = take_plate_number;
    }

    public Date getTake_enter_time() {
        return take_enter_time;
    }

    public void setTake_enter_time(Date take_enter_time) {
        this.take_enter_time = take_enter_time;
    }

    /**
     * @return the take_passport_type_no
     */
    public String getTake_passport_type_no() {
        return take_passport_type_no;
    }

    /**
     * @param take_passport_type_no the take_passport_type_no to set
     */
    public void setTake_passport_type_no(String take_passport_type_no) {
        this.take_passport_type_no = take_passport_type_no;
    }

    public Integer getSecret_free_payment() {
        return secret_free_payment;
    }

    public void setSecret_free_payment(Integer secret_free_payment) {
        this.secret_free_payment = secret_free_payment;
    }

    /**
     * @return the pass_state_value
     */
    public Integer getPass_state_value() {
        return pass_state_value;
    }

    /**
     * @param pass_state_value the pass_state_value to set
     */
    public void setPass_state_value(Integer pass_state_value) {
        this.pass_state_value = pass_state_value;
    }

    /**
     * @return the discount_method
     */
    public Integer getDiscount_method() {
        return discount_method;
    }

    /**
     * @param discount_method the discount_method to set
     */
    public void setDiscount_method(Integer discount_method) {
        this.discount_method = discount_method;
    }

    /**
     * @return the discount_value
     */
    public Integer getDiscount_value() {
        return discount_value;
    }

    /**
     * @param discount_value the discount_value to set
     */
    public void setDiscount_value(Integer discount_value) {
        this.discount_value = discount_value;
    }

    /**
     * @return the discount_source
     */
    public Integer getDiscount_source() {
        return discount_source;
    }

    /**
     * @param discount_source the discount_source to set
     */
    public void setDiscount_source(Integer discount_source) {
        this.discount_source = discount_source;
    }

    /**
     * @return the already_paid_times
     */
    public Integer getAlready_paid_times() {
        return already_paid_times;
    }

    /**
     * @param already_paid_times the already_paid_times to set
     */
    public void setAlready_paid_times(Integer already_paid_times) {
        this.already_paid_times = already_paid_times;
    }

    /**
     * @return the already_paid_charge_org
     */
    public Integer getAlready_paid_charge_org() {
        return already_paid_charge_org;
    }

    /**
     * @param already_paid_charge_org the already_paid_charge_org to set
     */
    public void setAlready_paid_charge_org(Integer already_paid_charge_org) {
        this.already_paid_charge_org = already_paid_charge_org;
    }

    /**
     * @return the already_paid_time
     */
    public Date getAlready_paid_time() {
        return already_paid_time;
    }

    /**
     * @param already_paid_time the already_paid_time to set
     */
    public void setAlready_paid_time(Date already_paid_time) {
        this.already_paid_time = already_paid_time;
    }

    /**
     * @return the discount_time
     */
    public Date getDiscount_time() {
        return discount_time;
    }

    /**
     * @param discount_time the discount_time to set
     */
    public void setDiscount_time(Date discount_time) {
        this.discount_time = discount_time;
    }

    /**
     * @return the remove_user_code
     */
    public String getRemove_user_code() {
        return remove_user_code;
    }

    /**
     * @param remove_user_code the remove_user_code to set
     */
    public void setRemove_user_code(String remove_user_code) {
        this.remove_user_code = remove_user_code;
    }

    public String getRemove_user_name() {
        return remove_user_name;
    }

    public void setRemove_user_name(String remove_user_name) {
        this.remove_user_name = remove_user_name;
    }

    /**
     * @return the remove_enter_time
     */
    public Date getRemove_enter_time() {
        return remove_enter_time;
    }

    /**
     * @param remove_enter_time the remove_enter_time to set
     */
    public void setRemove_enter_time(Date remove_enter_time) {
        this.remove_enter_time = remove_enter_time;
    }

    /**
     * @return the remove_op_time
     */
    public Date getRemove_op_time() {
        return remove_op_time;
    }

    /**
     * @param remove_op_time the remove_op_time to set
     */
    public void setRemove_op_time(Date remove_op_time) {
        this.remove_op_time = remove_op_time;
    }

    /**
     * @return the record_no
     */
    public String getRecord_no() {
        return record_no;
    }

    /**
     * @param record_no the record_no to set
     */
    public void setRecord_no(String record_no) {
        this.record_no = record_no;
    }

    /**
     * @return the visit_auth_no
     */
    public String getVisit_auth_no() {
        return visit_auth_no;
    }

    /**
     * @param visit_auth_no the visit_auth_no to set
     */
    public void setVisit_auth_no(String visit_auth_no) {
        this.visit_auth_no = visit_auth_no;
    }

    /**
     * @return the created_time
     */
    public Date getCreated_time() {
        return created_time;
    }

    /**
     * @param created_time the created_time to set
     */
    public void setCreated_time(Date created_time) {
        this.created_time = created_time;
    }

    public String getEnter_car_body_pic() {
        return enter_car_body_pic;
    }

    public void setEnter_car_body_pic(String enter_car_body_pic) {
        this.enter_car_body_pic = enter_car_body_pic;
    }

    public String getEnter_car_trail_pic() {
        return enter_car_trail_pic;
    }

    public void setEnter_car_trail_pic(String enter_car_trail_pic) {
        this.enter_car_trail_pic = enter_car_trail_pic;
    }

    public String getExit_car_body_pic() {
        return exit_car_body_pic;
    }

    public void setExit_car_body_pic(String exit_car_body_pic) {
        this.exit_car_body_pic = exit_car_body_pic;
    }

    public String getExit_car_trail_pic() {
        return exit_car_trail_pic;
    }

    public void setExit_car_trail_pic(String exit_car_trail_pic) {
        this.exit_car_trail_pic = exit_car_trail_pic;
    }

    public String getOccupy_space_reg_no() {
        return occupy_space_reg_no;
    }

    public void setOccupy_space_reg_no(String occupy_space_reg_no) {
        this.occupy_space_reg_no = occupy_space_reg_no;
    }

    public String getOccupy_plate() {
        return occupy_plate;
    }

    public void setOccupy_plate(String occupy_plate) {
        this.occupy_plate = occupy_plate;
    }

    public Date getOccupy_end_time() {
        return occupy_end_time;
    }

    public void setOccupy_end_time(Date occupy_end_time) {
        this.occupy_end_time = occupy_end_time;
    }

    public String getOccupy_passport_type_no() {
        return occupy_passport_type_no;
    }

    public void setOccupy_passport_type_no(String occupy_passport_type_no) {
        this.occupy_passport_type_no = occupy_passport_type_no;
    }

    /**
     * @return the change_plate
     */
    public String getChange_plate() {
        return change_plate;
    }

    /**
     * @param change_plate the change_plate to set
     */
    public void setChange_plate(String change_plate) {
        this.change_plate = change_plate;
    }

    /**
     * @return the change_enter_time
     */
    public Date getChange_enter_time() {
        return change_enter_time;
    }

    /**
     * @param change_enter_time the change_enter_time to set
     */
    public void setChange_enter_time(Date change_enter_time) {
        this.change_enter_time = change_enter_time;
    }

    /**
     * @return the change_pass_type_no
     */
    public String getChange_pass_type_no() {
        return change_pass_type_no;
    }

    /**
     * @param change_pass_type_no the change_pass_type_no to set
     */
    public void setChange_pass_type_no(String change_pass_type_no) {
        this.change_pass_type_no = change_pass_type_no;
    }

    /**
     * @return the has_unpaid_order
     */
    public Integer getHas_unpaid_order() {
        return has_unpaid_order;
    }

    /**
     * @param has_unpaid_order the has_unpaid_order to set
     */
    public void setHas_unpaid_order(Integer has_unpaid_order) {
        this.has_unpaid_order = has_unpaid_order;
    }

    /**
     * @return the remark_data
     */
    public String getRemark_data() {
        return remark_data;
    }

    /**
     * @param remark_data the remark_data to set
     */
    public void setRemark_data(String remark_data) {
        this.remark_data = remark_data;
    }

    /**
     * Shallow copy from Object.clone: every field of the copy refers to the same object as the
     * original. String, Integer, Long and BigDecimal values cannot be changed, so sharing them is
     * harmless. Date values can be changed, so calling setTime on a Date from the copy also
     * changes the original. Replace a Date through its setter rather than editing it in place.
     */
    @Override
    public Object clone(){
        // The class implements Cloneable, so super.clone does not throw here. The catch exists
        // only because the checked exception must be handled; it rethrows unchecked so callers
        // need no throws clause.
        try {
            // The result is created by Object.clone, so its runtime class is the runtime class of
            // this object, subclasses included. Callers must cast it back from Object.
            Object obj = super.clone();
            return obj;
        } catch (CloneNotSupportedException e) {
            // The cause is passed along so the original stack trace is kept if this is ever
            // reached.
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
