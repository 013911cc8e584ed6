package com.prirelix.tablisto.classes.model.collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rating summary of a book as sent by the server.
 */
public class Rating {

	private static final String JSON_COUNT = "count";
	private static final String JSON_AVARAGE = "average";
	private static final String JSON_MINE = "mine";

	/**
	 * How many times the book has been rated by users.
	 */
	private int count;
	/**
	 * The average rating.
	 */
	private double average;
	/**
	 * The rating by this particular user.
	 */
	private int myRating;

	/**
	 * All three keys are required. getInt or getDouble throws JSONException when a key is missing
	 * or not numeric, and any setters already run keep their new values.
	 */
	public void fromJson(JSONObject o) throws JSONException {

		setCount(o.getInt(JSON_COUNT));
		setAverage(o.getDouble(JSON_AVARAGE));
		setMyRating(o.getInt(JSON_MINE));
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public double getAverage() {
		return average;
	}

	public void setAverage(double average) {
		this.average = average;
	}

	public int getMyRating() {
		return myRating;
	}

	public void setMyRating(int myRating) {
		this.myRating = myRating;
	}
}
