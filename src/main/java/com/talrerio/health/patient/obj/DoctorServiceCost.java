/*
 * Holds one price option for a doctor's service: an id, a duration amount and unit, and a price.
 * For example, amount 3 with unit MONTH and price 90 means 90 for three months. Numbers default to
 * 0.
 */
package com.talrerio.health.patient.obj;

/**
 * 医生服务价格：price 元购买 amount 个 unit（YEAR、MONTH、DAY、HOUR、MINUTE）的服务。
 */
public class DoctorServiceCost {

	private int id;
	/**
	 * 服务时长数量。
	 */
	private int amount;
	/**
	 * 服务时长单位。
	 */
	private String unit;
	/**
	 * 价格。
	 */
	private double price;

	public DoctorServiceCost() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}
}
