/*
 * Plain holder for one match's display values, filled by setters and read by
 * SingleMatchgroupGroupGamesAdapter, which puts the strings into the row as they are and draws the
 * two flag bitmaps. No value is checked or converted here, so any formatting has to be done before
 * the setters are called.
 */
package com.zenriza.turnierplan6;

import android.graphics.Bitmap;

/**
 * One match as the match list shows it.
 */
public class Spiel {

	private int id;
	/**
	 * Date and match label as one display text, such as "13.06.26 10:00  |  Spiel 1" in the tests.
	 */
	private String spielDatum;
	private String austragungsOrt;
	private String gruppe;
	private String mannschaftName1;
	private String mannschaftName2;
	/**
	 * Goals are text, not numbers, so a match not yet played can carry an empty score, which the
	 * list then shows as an empty cell.
	 */
	private String toreM1;
	private String toreM2;
	/**
	 * The player's tip for each team; the tests show "-" where no tip was given.
	 */
	private String playerTippMannschaft1;
	private String playerTippMannschaft2;
	private String points;
	/**
	 * May be null; the adapter then clears the row's image instead of drawing one.
	 */
	private Bitmap flagge1;
	private Bitmap flagge2;

	public void setId(int id) {
		this.id = id;
	}

	public String getSpielDatum() {
		return spielDatum;
	}

	public void setSpielDatum(String spielDatum) {
		this.spielDatum = spielDatum;
	}

	public String getAustragungsOrt() {
		return austragungsOrt;
	}

	public void setAustragungsOrt(String austragungsOrt) {
		this.austragungsOrt = austragungsOrt;
	}

	public void setGruppe(String gruppe) {
		this.gruppe = gruppe;
	}

	public String getMannschaftName1() {
		return mannschaftName1;
	}

	public void setMannschaftName1(String mannschaftName1) {
		this.mannschaftName1 = mannschaftName1;
	}

	public String getMannschaftName2() {
		return mannschaftName2;
	}

	public void setMannschaftName2(String mannschaftName2) {
		this.mannschaftName2 = mannschaftName2;
	}

	public String getToreM1() {
		return toreM1;
	}

	public void setToreM1(String toreM1) {
		this.toreM1 = toreM1;
	}

	public String getToreM2() {
		return toreM2;
	}

	public void setToreM2(String toreM2) {
		this.toreM2 = toreM2;
	}

	public String getPlayerTippMannschaft1() {
		return playerTippMannschaft1;
	}

	public void setPlayerTippMannschaft1(String playerTippMannschaft1) {
		this.playerTippMannschaft1 = playerTippMannschaft1;
	}

	public String getPlayerTippMannschaft2() {
		return playerTippMannschaft2;
	}

	public void setPlayerTippMannschaft2(String playerTippMannschaft2) {
		this.playerTippMannschaft2 = playerTippMannschaft2;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public Bitmap getFlagge1() {
		return flagge1;
	}

	public void setFlagge1(Bitmap flagge1) {
		this.flagge1 = flagge1;
	}

	public Bitmap getFlagge2() {
		return flagge2;
	}

	public void setFlagge2(Bitmap flagge2) {
		this.flagge2 = flagge2;
	}
}
