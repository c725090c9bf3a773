/*
 * Appends incoming envelopes as rows to a CSV file named in the call context, acting as a
 * transmitter that accepts only envelope broadcasts. transmit reads its options from the context
 * and writes a header line when the file does not exist yet. It then reopens the file in append
 * mode and writes one comma-joined row per envelope. It returns false if either file step throws
 * an IOException.
 */
package kros.device.tr.csv.driver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kros.common.enums.BroadcastType;
import kros.common.interfaces.ITransmitter;
import kros.common.network.TRPrototype;
import kros.common.toolbox.Log;
import kros.common.toolbox.SortedProperties;
import kros.envelope.interfaces.IEnvelope;

public class TRCsvWriter extends TRPrototype implements ITransmitter {
	
	public TRCsvWriter() {
		name = "CsvWriter";
		description = "Запись потока сообщений в CSV файл";
		// The revision keyword is stripped to its number, so "$LastChangedRevision: 6213 $" gives
		// version "1.2.6213"; parseInt throws if no number remains.
		version = "1.2." + Integer.parseInt("$LastChangedRevision: 6213 $".replace("$LastChangedRevision:", "").replace("$", "").trim());
		logName = "tr-" + name;
	}

	@Override
	public boolean init(Map<String, Object> context) {
		super.init(context);
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean transmit(Object data, Map<String, Object> context) {
		SortedProperties cc = new SortedProperties(context, null);
		// When options.block is true, nothing is written, yet the call still reports success.
		if (cc.get("options.block", false)) {
			return true;
		}
		
		List<IEnvelope> env;
		// A List is cast unchecked to envelopes; anything that is neither a List nor an IEnvelope
		// becomes an empty list, so at most the header gets written.
		if (data instanceof List) {
			env = (List<IEnvelope>)data;
		} else {
			env = new ArrayList<IEnvelope>();
			if (data instanceof IEnvelope)
				env.add((IEnvelope)data);
		}
		
		String fn = cc.get("filename", "envelopes.csv");
		boolean result = true;
		String logContext = "unknown";
		logContext = fn;
		
		// The header is written only for a missing file; an existing empty file gets no header.
		if (!new File(fn).exists()) {
			try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fn, true)))) {
				out.println("time,address_point,user,operator,port,type,event,code,contact_id,message,value");
				Log.log(logName, logContext).debug("Created new CSV file " + fn);
			} catch (IOException e) {
				Log.log(logName, logContext).warn(e, e);
				result = false;
			}
		}
		
		if (result) {
			try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(fn, true)))) {
				for (IEnvelope e : env) {
					// A null user, operator or value becomes an empty field, keeping eleven
					// columns to match the header.
					out.println(
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(e.getReceivedTime()) 
						+ "," + e.getPoint() 
						+ "," + (e.getUser() == null ? "" : e.getUser())
						+ "," + (e.getOperator() == null ? "" : e.getOperator())
						+ "," + e.getPort() 
						+ "," + e.getEventType().name() 
						+ "," + e.getEvent().name() 
						+ "," + e.getEvent().getCode() 
						+ "," + e.getEvent().getContactId()
						+ "," + e.getEvent().getMessage()
						+ "," + (e.getValue() == null ? "" : e.getValue())
					);
					Log.log(logName, logContext).debug("Written: " + e.getPoint() + " " + e.getEvent().getMessage() + (e.getValue() == null ? "" : " " + e.getValue()));
				}				
			} catch (IOException e) {
				Log.log(logName, logContext).warn(e, e);
				result = false;
			}
		}
		
		return result;
	}

	@Override
	public boolean isAccepted(BroadcastType data, Map<String, Object> context) {
		// Only Envelope broadcasts are routed to this transmitter.
		return (BroadcastType.Envelope == data);
	}
}
