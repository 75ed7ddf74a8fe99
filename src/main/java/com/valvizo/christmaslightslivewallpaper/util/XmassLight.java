/*
 * Plain mutable holder for the integer state of one light. Each field starts at zero and is
 * reached only through its getter and setter pair. The setters store any value as given, with no
 * check on range or sign.
 */
package com.valvizo.christmaslightslivewallpaper.util;

/**
 * One falling light: its position, speed, size, transparency and sway.
 */
public class XmassLight {

	private int posX;
	private int posY;
	private int speed;
	private int size;
	private int transparency;
	private int sway;

	public int getPosX() {
		return posX;
	}

	public void setPosX(int posX) {
		this.posX = posX;
	}

	public int getPosY() {
		return posY;
	}

	public void setPosY(int posY) {
		this.posY = posY;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getTransparency() {
		return transparency;
	}

	public void setTransparency(int transparency) {
		this.transparency = transparency;
	}

	public int getSway() {
		return sway;
	}

	public void setSway(int sway) {
		this.sway = sway;
	}

}
