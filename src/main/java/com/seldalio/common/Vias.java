/*
 * Keeps an ordered list of Address stops, the first taken as pickup and the last as drop-off.
 * Moves swap neighbours and then remove whatever invalid address lands at the checked slot.
 */
package com.seldalio.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class Vias implements Serializable 
{
	private static final long serialVersionUID = -7214898657406562010L;
	
    ArrayList<Address> _vias;
    
    public Vias()
    {
    	_vias = new ArrayList<Address>();
    }
    
    /**
     * Copies the list but shares the Address objects.
     */
    public Vias(Vias v)
    {
    	_vias = new ArrayList<Address>();
    	_vias.addAll(v._vias);
    }
    
    public int getCount()
    {
    	return _vias.size();
    }
    
    public void reverse()
    {
    	Collections.reverse(_vias);
    }
    
    public void addVia(Address a)
    {
    	int index = _vias.size();
    	_vias.add(index, a);
    }
    
    public void setVia(int i, Address a)
    {
    	_vias.set(i, a);
    }
    
    public void removeVia(int index)
    {
    	_vias.remove(index);
    }
    
    public void swap(int first, int second)
    {
    	Collections.swap(_vias, first, second);
    	
    	if(!_vias.get(first).isValid())
    		this.removeVia(first);
    }
    
    /**
     * Example: up(2) swaps slots 2 and 1 and then drops the former slot-1 address if it is
     * invalid; index 0 or an out-of-range index does nothing.
     */
    public void up(int index)
    {
    	if(index > 0 && index <= _vias.size() -1)
    	{
    		Collections.swap(_vias, index, index - 1);
    		
    		if(!_vias.get(index).isValid())
	    		this.removeVia(index);
    	}
    }
    
    public void down(int index)
    {
    	if(index >= 0 && index < _vias.size() -1)
    	{
    		Collections.swap(_vias, index, index + 1);
    		
    		if(!_vias.get(index).isValid())
	    		this.removeVia(index);
		}
    }
    
    public Address getAddress(int index)
    {
    	// Returns null only when empty, so getDropOff on an empty list gets null rather than
    	// reading index -1.
    	return _vias.size() > 0 ? _vias.get(index) : null;
    }
    
    public Address getPickup()
    {
    	return getAddress(0);
    }
    
    public Address getDropOff()
    {
    	return getAddress(_vias.size() - 1);
    }
}
