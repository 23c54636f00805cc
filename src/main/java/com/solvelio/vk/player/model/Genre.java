package com.solvelio.vk.player.model;

import java.io.Serializable;

/**
 * A genre or mood: its name, its id, and a weight (use count or number of tracks).
 */
public class Genre implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public int genreId;
	public int weight;

	public Genre(String name, int genreId, int weight) {
		this.name = name;
		this.genreId = genreId;
		this.weight = weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}
}
