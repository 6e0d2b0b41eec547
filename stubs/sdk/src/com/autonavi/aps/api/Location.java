// Stand-in for the autonavi APS fix: centre (cenx = longitude, ceny = latitude) and radius in metres.
package com.autonavi.aps.api;

public class Location {
	private final double cenx;
	private final double ceny;
	private final double radius;
	private final String citycode;
	private final String desc;

	public Location(double cenx, double ceny, double radius, String citycode, String desc) {
		this.cenx = cenx;
		this.ceny = ceny;
		this.radius = radius;
		this.citycode = citycode;
		this.desc = desc;
	}

	public double getCenx() {
		return cenx;
	}

	public double getCeny() {
		return ceny;
	}

	public double getRadius() {
		return radius;
	}

	public String getCitycode() {
		return citycode;
	}

	public String getDesc() {
		return desc;
	}
}
