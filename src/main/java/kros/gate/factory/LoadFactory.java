/*
 * Fills the DBCore in-memory maps when the class is initialised, because the static instance runs
 * the constructor. The constructor runs fixed steps in order, and each step times itself and
 * prints its loaded count to standard output. Order matters: permissions load before users,
 * because superusers are given the full permission set, and the first-launch check depends on the
 * user load. Any exception aborts every later step, including the fault-set setup at the end, and
 * is only logged.
 */
package kros.gate.factory;

import java.util.HashSet;

import kros.common.interfaces.IAlarmArchive;
import kros.common.interfaces.IKrosGateUser;
import kros.common.interfaces.IPermission;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.Log;
import kros.gate.http.NetFactoryGate;
import kros.gate.primitives.AlarmArchive;
import kros.gate.primitives.Channel;
import kros.gate.primitives.ChannelParameter;
import kros.gate.primitives.Device;
import kros.gate.primitives.DevicePhone;
import kros.gate.primitives.Extender;
import kros.gate.primitives.Facility;
import kros.gate.primitives.Hold;
import kros.gate.primitives.Permission;
import kros.gate.primitives.Section;
import kros.gate.primitives.Sensor;
import kros.gate.primitives.User;

/**
 * Construction class
 *
 */
public class LoadFactory {

	/**
	 * Load factory instance
	 *
	 */
	private static LoadFactory instance = new LoadFactory();

	/**
	 * Returns load factory instance
	 *
	 */
	public static LoadFactory getInstance() {
		return instance;
	}

	/**
	 * Load factory constructor
	 *
	 */
	public LoadFactory() {
		java.time.Instant starttime = null;
		long duration;

		try {
			// Load License Data
			System.out.print("Loading License Data...");
			starttime = java.time.Instant.now();
			DB.getLicenseData();
			// getSeconds() truncates, so a step taking 1.9 s prints 1 and a fast step prints 0.
			duration = java.time.Duration.between(starttime, java.time.Instant.now()).getSeconds();
			System.out.println(" (" + duration + " seconds)");


			// Load Channels
			System.out.print("Loading Channels...");
			starttime = java.time.Instant.now();
			for (Channel ch : Channel.list()) {
				DBCore.getChannels().put(ch.getId(), ch );
			}
			duration = java.time.Duration.between(starttime, java.time.Instant.now()).getSeconds();
			System.out.print(DBCore.getChannels().size());
			System.out.println(" (" + duration + " seconds)");

			// Load Channel Parameters
			System.out.print("Loading Channel parameters...");
			starttime = java.time.Instant.now();
			for (ChannelParameter chp : ChannelParameter.list()) {
				DBCore.getChannelParameters().put(chp.getId(), chp );
			}
			duration = java.time.Duration.between(starttime, java.time.Instant.now()).getSeconds();
			System.out.print(DBCore.getChannelParameters().size());
			System.out.println(" (" + duration + " seconds)");


			// Load Devices
			System.out.print("Loading Devices...");
			starttime = java.time.Instant.now();
			for (Device d : Devices.list()) {
				// Deleted devices stay out of both the id map and the number map, so lookups by
				// either key miss them.
				if (!d.isDeleted()) {
					DBCore.getDevices().put(d.getId(), d);
					// A later device with the same number replaces an earlier one in this map.
					DBCore.getDeviceNumbers().put(d.getNumber(), d);
					d.setActualized(true);
					d.signalUpdate();
				}
			}
			duration = java.time.Duration.between(starttime, java.time.Instant.now()).getSeconds();
			System.out.print(DBCore.getDevices().size());
			System.out.println(" (" + duration + " seconds)");


			// Load Holds
			System.out.print("Loading Holds...");
			starttime = java.time.Instant.now();
			for (Hold h : Hold.list()) {
				// Holds without data are not loaded; only their id and time are logged, and a
				// failure while logging is ignored so loading continues.
				if(h.getData()!=null){
					DBCore.getHolds().put(h.getId(), h);
				}
				else{
					try {
						Log.log("server", "Holds loading data exception").info(h.getId() + " " + h.getTime());
					}
					catch(Exception e){}
				}
			}
			duration = java.time.Duration.between(starttime, java.time.Instant.now()).getSeconds();
			System.out.print(DBCore.getHolds().size());
			System.out.println(" (" + duration + " seconds)");


			// Load Sections
			System.out.print("Loading Sections...");
			starttime = java.time.Instant.now();
			for (Section s : Section.list()) {
				DBCore.getSections().put(s.getId(), s);
			}
			duration = java.time.Duration.between(starttime, java.time.Instant.now()).getSeconds();
			System.out.print(DBCore.getSections().size());
			System.out.println(" (" + duration + " seconds)");

			// Load Sensors
			System.out.print("Loading Sensors...");
			starttime = java.time.Instant.now();
			for (Sensor s : Sensor.list()) {
				DBCore.getSensors().put(s.getId(), s);
			}
			duration = java.time.Duration.between(starttime, java.time.Instant.now()).getSeconds();
			System.out.print(DBCore.getSensors().size());
			System.out.println(" (" + duration + " seconds)");

			// Load Extenders
			System.out.print("Loading Extenders...");
			starttime = java.time.Instant.now();
			for (Extender e : Extender.list()) {
				DBCore.getExtenders().put(e.getId(), e);
			}
			duration = java.time.Duration.between(starttime, java.time.Instant.now()).getSeconds();
			System.out.print(DBCore.getExtenders().size());
			System.out.println(" (" + duration + " seconds)");


			// Load Phones
			System.out.print("Loading Phones...");
			starttime = java.time.Instant.now();
			for (DevicePhone dp : DevicePhone.list()) {
				DBCore.getDevicePhones().put(dp.getId(), dp );
			}
			duration = java.time.Duration.between(starttime, java.time.Instant.now()).getSeconds();
			System.out.print(DBCore.getDevicePhones().size());
			System.out.println(" (" + duration + " seconds)");

			// Load Facilities
			System.out.print("Loading Facilities...");
			starttime = java.time.Instant.now();
			for (Facility f : Facility.list()) {
				DBCore.getFacilities().put(f.getId(), f );
			}
			duration = java.time.Duration.between(starttime, java.time.Instant.now()).getSeconds();
			System.out.print(DBCore.getFacilities().size());
			System.out.println(" (" + duration + " seconds)");


			// Load Alarms Archive
			System.out.print("Loading Alarms Archive...");
			starttime = java.time.Instant.now();
			for (IAlarmArchive aa : AlarmArchive.list()) {
				DBCore.getAlarmArchive().put(aa.getId(), aa );
			}
			duration = java.time.Duration.between(starttime, java.time.Instant.now()).getSeconds();
			System.out.print(DBCore.getAlarmArchive().size());
			System.out.println(" (" + duration + " seconds)");

			// Load Permissions
			System.out.print("Loading Permissions...");
			starttime = java.time.Instant.now();
			// Must finish before users load, since the superuser check below compares against this
			// map.
			for (IPermission p : Permission.list()) {
				DBCore.getPermissions().put(p.getID(), p);
			}
			duration = java.time.Duration.between(starttime, java.time.Instant.now()).getSeconds();
			System.out.print(DBCore.getPermissions().size());
			System.out.println(" (" + duration + " seconds)");


			// Load Users
			System.out.print("Loading Users...");
			starttime = java.time.Instant.now();
			for (IKrosGateUser user : User.list()) {
				if(!user.isDeleted()){
					DBCore.getUsers().put(user.getId(), user);
					// Superusers get every known permission
					if ((user.getPermissions().size() != DBCore.getPermissions().keySet().size()) && user.isSuperUser()) {
						user.setPermissions(DBCore.getPermissions().keySet());
						user.update();
					}
				}
			}

			// Check for first launch
			if (DBCore.getUsers().isEmpty()) {
				// Add initial superuser
				User user = new User();
				// Built only when no non-deleted user was loaded, with fixed default credentials,
				// every loaded permission and superuser rights.
				user.setLogin("admin");
				user.setMd5Password(DBCore.MD5("admin"));
				user.setPermissions(DBCore.getPermissions().keySet());
				user.setSuperUser(true);
				user.update();
			}

			duration = java.time.Duration.between(starttime, java.time.Instant.now()).getSeconds();
			// The printed count and elapsed time both include the first-launch step.
			System.out.print(DBCore.getUsers().size());
			System.out.println(" (" + duration + " seconds)");

			// Empty sets under "toAdd" and "toRemove" replace any existing ones, and this runs
			// only if every load step above succeeded.
			NetFactoryGate.getInstance().getNewFaults().put("toAdd",new HashSet<>());
			NetFactoryGate.getInstance().getNewFaults().put("toRemove",new HashSet<>());

		}	catch (Exception ex) {
			// Logging is the only handling, and the partly filled DBCore maps are left as they
			// are.
			Log.log("server", "Guard factory").error(ex, ex);
		}
	}
}
