/*
 * Stores a named parameter as text plus the simple class name of its value: set() turns an object
 * into that pair, and get() rebuilds a typed object from it. Every setter except setId raises the
 * actualized flag when it changes its field, and only setActualized(false) clears it. Equality and
 * hash use only the name and the value text, not the type or the ids.
 */
package kros.common.primitives;

import java.util.Objects;

import kros.common.interfaces.IParameter;
import kros.common.toolbox.ByteBuffer;

/**
 * <p>
 * Именованный параметр. Значение хранится строкой (value) вместе с типом (type),
 * по которым get() восстанавливает типизированное значение.
 * </p>
 * Два параметра равны, если совпадают их имена и значения.
 */
public class Parameter implements IParameter {

	private static final long	serialVersionUID	= 1L;

	/**
	 * Bit in flags; new parameters start with it set.
	 */
	protected static final int	FLAG_ACTUALIZED		= 1;

	// ID параметра
	protected long				id					= -1;

	// ID владельца (канала)
	protected long				parentId			= -1;

	// Имя параметра
	protected String			name				= "";

	// Тип значения
	protected String			type				= "";

	// Значение строкой
	protected String			value				= null;

	// Описание
	protected String			description			= "";

	// Текущие флаги
	protected int				flags				= FLAG_ACTUALIZED;

	public Parameter() {
	}

	/**
	 * Копия параметра (без id и владельца, копия сохраняется новой записью)
	 */
	public Parameter(IParameter p) {
		// id and parentId stay -1 and flags keep their default, so the copy starts as a new,
		// actualized record.
		this.name = p.getName();
		this.type = p.getType();
		this.value = p.getValue();
		this.description = p.getDescription();
	}

	public Parameter(String name, Object value) {
		this.name = name;
		set(value);
	}

	/**
	 * Возвращает значение, приведенное к типу, с которым оно было задано
	 */
	@Override
	public Object get() {
		if (value == null) {
			return null;
		}
		// A null type falls to default and returns the raw text. Example: type "Integer" with
		// value "42" gives Integer 42, while an unlisted type such as "String" returns the text
		// itself.
		switch (type == null ? "" : type) {
			case "Long":
				return Long.valueOf(value);
			case "Integer":
				return Integer.valueOf(value);
			case "Short":
				return Short.valueOf(value);
			case "Byte":
				return Byte.valueOf(value);
			case "Double":
				return Double.valueOf(value);
			case "Float":
				return Float.valueOf(value);
			case "Boolean":
				return Boolean.valueOf(value);
			case "byte[]":
				// The value holds the uppercase hex written by set(), which the ByteBuffer string
				// constructor turns back into bytes.
				return new ByteBuffer(value).getBuffer();
			default:
				return value;
		}
	}

	/**
	 * Задает значение, запоминая его тип
	 */
	@Override
	public IParameter set(Object value) {
		String newType;
		String newValue;
		if (value == null) {
			// Clearing keeps the previous type; only the text becomes null.
			newType = type;
			newValue = null;
		} else if (value instanceof byte[]) {
			newType = "byte[]";
			newValue = new ByteBuffer((byte[]) value).toHex();
		} else {
			// The simple class name is the key that get() switches on, so a Long gives "Long";
			// classes outside that switch read back as plain text.
			newType = value.getClass().getSimpleName();
			newValue = value.toString();
		}
		// The flag is only raised here, never cleared, so setting the same value again leaves it
		// as it was.
		if (!Objects.equals(this.type, newType) || !Objects.equals(this.value, newValue)) {
			setActualized(true);
		}
		this.type = newType;
		this.value = newValue;
		return this;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public IParameter setDescription(String value) {
		if (!Objects.equals(this.description, value)) {
			setActualized(true);
		}
		this.description = value;
		return this;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public IParameter setId(long value) {
		this.id = value;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IParameter setName(String value) {
		if (!Objects.equals(this.name, value)) {
			setActualized(true);
		}
		this.name = value;
		return this;
	}

	@Override
	public long getParentId() {
		return parentId;
	}

	@Override
	public IParameter setParentId(long value) {
		if (this.parentId != value) {
			setActualized(true);
		}
		this.parentId = value;
		return this;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public IParameter setType(String value) {
		if (!Objects.equals(this.type, value)) {
			setActualized(true);
		}
		this.type = value;
		return this;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public IParameter setValue(String value) {
		if (!Objects.equals(this.value, value)) {
			setActualized(true);
		}
		this.value = value;
		return this;
	}

	@Override
	public boolean isActualized() {
		return (flags & FLAG_ACTUALIZED) != 0;
	}

	@Override
	public IParameter setActualized(boolean yes) {
		if (yes) {
			flags |= FLAG_ACTUALIZED;
		} else {
			flags &= ~FLAG_ACTUALIZED;
		}
		return this;
	}

	@Override
	public IParameter signalUpdate() throws Exception {
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof IParameter)) {
			return false;
		}
		IParameter p = (IParameter) o;
		// Type is ignored: Integer 5 and Long 5 both store "5" and compare equal.
		return Objects.equals(name, p.getName()) && Objects.equals(value, p.getValue());
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal parameters get equal hash codes.
		return Objects.hash(name, value);
	}
}
