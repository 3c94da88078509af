package com.telnero.DashCommand;

import java.util.ArrayList;

/* A list that can store anything and carries a name so it can be referred to when stored in other lists. */

public class NamedArrayList<E> extends ArrayList<E>{

	private static final long serialVersionUID = -8789611653191820091L;
	public String name;	
	
	/**
	 * Package-private; the name is stored exactly as given, null included.
	 */
	NamedArrayList(String strName){
		name = strName;
	}
};
