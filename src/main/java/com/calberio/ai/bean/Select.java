/*
 * Tree node of named options; the constructor sets the id and starts an empty cates child list.
 */
package com.calberio.ai.bean;

import java.util.ArrayList;

public class Select {

	public int id;
	public int selectNum;
	public int type;
	public int userType;
	public String name;
	public ArrayList<Select> cates;
	public int num;

	public Select(int selectid) {
		id = selectid;
		cates = new ArrayList<Select>();
	}
}
