package com.belrinex.BioRes.model;

import java.util.ArrayList;

/**
 * A group of users tested together; id -1 marks a temporary group.
 */
public class Group {
	private final short id;
	private final String name;
	private final ArrayList<Integer> members = new ArrayList<>();

	public Group(short id, String name) {
		this.id = id;
		this.name = name;
	}

	public void addMember(int userID) {
		members.add(userID);
	}
}
