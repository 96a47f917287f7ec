/*
 * Checks that JavaBeanMap writes through to bean setters and builds a bean from a Gson-style map,
 * that beans can be copied, and how a Timestamp is formatted as text.
 */
package com.brasavo.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JavaBeanMapTest {

	/**
	 * Public and static with public accessors, so reflection can create it and find its
	 * properties, including enter_time with its underscore.
	 */
	public static class Record {
		private Integer id;
		private String plate;
		private Timestamp enter_time;

		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public String getPlate() { return plate; }
		public void setPlate(String plate) { this.plate = plate; }
		public Timestamp getEnter_time() { return enter_time; }
		public void setEnter_time(Timestamp t) { this.enter_time = t; }
	}

	@Test
	void mapViewWritesThroughAndJsonMapBecomesBean() {
		Record r = new Record();
		new JavaBeanMap(r).put("plate", "A123");
		assertEquals("A123", r.getPlate());

		Map<String, Object> json = new HashMap<String, Object>();
		json.put("id", 7.0); // Gson reads numbers as Double
		json.put("plate", "B9");
		json.put("unknown", "x");
		// The Double 7.0 must become Integer 7, and the unknown key must be ignored rather than
		// fail.
		Record b = (Record) new JavaBeanMap(json).toJavaBean(Record.class);
		assertEquals(Integer.valueOf(7), b.getId());

		Record c = new Record();
		JavaBeanTool.copyTo(b, c);
		assertEquals("B9", c.getPlate());

		b.setEnter_time(Timestamp.valueOf("2024-03-10 08:05:00"));
		// The expected text has no fractional part, which Timestamp.toString would add as .0.
		assertEquals("2024-03-10 08:05:00", JavaBeanUtil.toStringMap(b).get("enter_time"));
	}
}
