package kros.common.toolbox;

import kros.common.enums.Command;

public class CommandDescriptor {

	/**
	 * Команда, инициализирующая работу потока
	 */
	private Command command;

	/**
	 * Параметр переданный вместе с командой
	 */
	private Object parameter;

    /**
     * Идентификатор инициатора команды. могет пригодиться клиентам для
     * привязки вызова метода возврата к указанному инициатору
     */
    private Object initiator;

	/**
	 * Конструктор
	 */
	public CommandDescriptor() {
		this.command = Command.Check;
		this.parameter = null;
		this.initiator = null;
	}

	/**
	 * Конструктор
	 *
	 * @param command Команда
	 */
	public CommandDescriptor(Command command) {
		this.command = command;
		this.parameter = null;
		this.initiator = null;
	}

	/**
	 * Конструктор
	 *
	 * @param command Команда
	 * @param parameter Параметр команды
	 */
	public CommandDescriptor(Command command, Object parameter) {
		this.command = command;
		this.parameter = parameter;
		this.initiator = null;
	}

	/**
	 * Конструктор
	 *
	 * @param command Команда
	 * @param parameter Параметр команды
     * @param initiator Инициатор - источник вызова, который ожидает возврата обработки
	 */
	public CommandDescriptor(Command command, Object parameter, Object initiator) {
		this.command = command;
		this.parameter = parameter;
		this.initiator = initiator;
	}

	/**
	 * @return the command
	 */
	public Command getCommand() {
		return command;
	}

	/**
	 * @param command the command to set
	 */
	public void setCommand(Command command) {
		this.command = command;
	}

	/**
	 * @return the parameter
	 */
	public Object getParameter() {
		return this.parameter;
	}

	/**
	 * @param parameter the parameter to set
	 */
	public void setParameter(Object parameter) {
		this.parameter = parameter;
	}

    /**
     * @return the initiator
     */
    public Object getInitiator() {
        return this.initiator;
    }

    /**
     * @param initiator the initiator to set
     */
    public void setInitiator(Object initiator) {
        this.initiator = initiator;
    }

	@Override
	public String toString() {
		return this.command == null ? "null" : this.command.name() + (this.parameter == null ? "" : " (" + this.parameter.toString() + ")") + (this.initiator == null ? "" : " @ " + this.initiator.toString() + "");
	}
}
