/*
 * Holds named groups of address shortcuts; initialise replaces the groups with those of another
 * instance, sharing the same group objects rather than copying them.
 */
package com.seldalio.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds grouped address shortcuts.
 *
 */
public class AddressShortcut 
{
	public class _group
	{
		public String name;
		public String description;
		public boolean numbered;
		public String premise;
		public List <Address> shortcut = new ArrayList<Address>();
	}
	
	public List<_group> group = new ArrayList<_group>();
	
	public void clearAllShortcuts()
	{
		group.clear();
	}
	
	public void initialise(AddressShortcut dbs)
	{
		this.clearAllShortcuts();
		this.group.addAll(dbs.group);
	}
	
}
