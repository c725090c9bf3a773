/*
 * Describes a facility with a number, description, remark, type, location and address, together
 * with the sections it contains. Unlike most sibling interfaces, its plain setters return void;
 * only setBlocked returns the facility for chaining.
 */
package kros.common.interfaces;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import kros.common.primitives.Address;
import kros.common.primitives.Location;

/**
 * <p>
 * Facility base interface.
 * </p>
 */
public interface IFacility extends IUpdateable<IFacility>, Serializable {

	public long getId();

	public void setId(long id);

	public String getNumber();

	public void setNumber(String value);

	public String getDescription();

	public void setDescription(String value);

	public String getRemark();

	public void setRemark(String value);

	public String getType();

	public void setType(String value);

	public Location getLocation();

	public void setLocation(Location value);

	public Address getAddress();

	public void setAddress(Address value);

	/**
	 * Declares SQLException rather than a general Exception, so callers must handle that checked
	 * type when fetching sections.
	 */
	public List<ISection> getSections() throws SQLException;

	public boolean isBlocked();

	public IFacility setBlocked(boolean value);

}
