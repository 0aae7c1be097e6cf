/*
 * Mutable record of one Bluetooth device as seen by a scan: name, address, bond flag and signal
 * strength.
 */
package mpos.sdk.lib.model;

public class DevItem {
    public String dev_name;
    public String dev_address;
    public boolean dev_isBond;
    public int dev_rssi;

    public DevItem(String name,String address,boolean isBond,int rssi)
    {
        this.dev_name = name;
        this.dev_address = address;
        this.dev_isBond = isBond;
        this.dev_rssi = rssi;
    }
    /**
     * Two items are equal when their addresses and bond flags match and, if this item has a name,
     * their names match too. dev_rssi is ignored, so one device seen at two strengths compares
     * equal. A null name on this item skips the name check.
     */
    @Override
    public boolean equals(Object o)
    {
    	if(o == this)
    	  return true;
    	if(!(o instanceof DevItem))
      	  return false;
      	if(dev_name!=null&&!dev_name.equals(((DevItem)o).dev_name))
      	  return false;
      	if(!dev_address.equals(((DevItem)o).dev_address))
      	  return false;
      	if(dev_isBond!=((DevItem)o).dev_isBond)
      	  return false;
      	else
          return true;
    }
 }
