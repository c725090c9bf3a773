/*
 * Applies incoming event envelopes to the in-memory model of a monitored device. normalize
 * rewrites user and remote event variants to match who acted. analize resolves the device through
 * the device handler, then updates in turn the sensor, section and extender the envelope points
 * to, and finally device-wide flags, phones and link state, recalculating the device condition and
 * signalling updates. timeToSend is the shared delay gate that analize consults for arming and
 * reserve-power events, and analize returns false only when that gate declines or when a marked
 * reserve-power envelope arrives while the device is no longer on reserve power. Entry-delay
 * timers stored on sensors run on their own threads and feed generated envelopes back through the
 * envelope handler.
 */
package kros.events;

import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import kros.common.enums.AlarmStatus;
import kros.common.enums.ChannelType;
import kros.common.enums.Command;
import kros.common.enums.ExtenderType;
import kros.common.enums.GuardStatus;
import kros.common.enums.LinkStatus;
import kros.common.enums.SensorStatus;
import kros.common.exceptions.ChannelNotFoundException;
import kros.common.exceptions.DeviceNotFoundException;
import kros.common.exceptions.ExtenderNotFoundException;
import kros.common.exceptions.ParameterNotFoundException;
import kros.common.exceptions.SectionNotFoundException;
import kros.common.exceptions.SensorNotFoundException;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IDeviceHandler;
import kros.common.interfaces.IEnvelopeHandler;
import kros.common.interfaces.IExtender;
import kros.common.interfaces.IPhone;
import kros.common.interfaces.ISection;
import kros.common.interfaces.ISensor;
import kros.common.toolbox.CommandDescriptor;
import kros.envelope.enums.Event;
import kros.envelope.interfaces.IEnvelope;
import kros.envelope.primitives.Envelope;

public class EventProcessor {

    /**
     * Resolves the device named by each envelope; a missing device makes analize print the
     * exception and return true.
     */
    private final IDeviceHandler deviceHandler;
    /**
     * Used only by the entry-delay timer task, to submit the generated penetration alarm envelope.
     */
    private final IEnvelopeHandler envelopeHandler;

    /**
     * Both handlers are stored as given; nothing is checked for null here.
     */
    public EventProcessor(IEnvelopeHandler envelopeHandler, IDeviceHandler deviceHandler) {
        this.envelopeHandler = envelopeHandler;
        this.deviceHandler = deviceHandler;
    }

    /**
     * Mutates and returns the same envelope. When a user is set, the six REMOTE variants of the
     * arm, disarm, zone-not-armed and clear events become their USER counterparts; otherwise, when
     * an operator is set, the mapping runs the other way. An envelope with a user takes the first
     * branch even if an operator is also set, and any other event, or an envelope with neither, is
     * returned unchanged.
     */
    public IEnvelope normalize(IEnvelope e) {
        String rname = "";
        if (e.getUser() != null) {
            switch (e.getEvent()) {
                case AREA_ARMED_BY_REMOTE:
                    e.setEvent(Event.AREA_ARMED_BY_USER);
                    break;
                case AREA_DISARMED_BY_REMOTE:
                    e.setEvent(Event.AREA_DISARMED_BY_USER);
                    break;
                case ZONE_NOT_ARMED_BY_REMOTE:
                    e.setEvent(Event.ZONE_NOT_ARMED_BY_USER);
                    break;
                case ALARM_CLEARED_BY_REMOTE:
                    e.setEvent(Event.ALARM_CLEARED_BY_USER);
                    break;
                case BUZZER_CLEARED_BY_REMOTE:
                    e.setEvent(Event.BUZZER_CLEARED_BY_USER);
                    break;
                case FIRE_CLEARED_BY_REMOTE:
                    e.setEvent(Event.FIRE_CLEARED_BY_USER);
                    break;
            }
        } else if (e.getOperator() != null) {
            switch (e.getEvent()) {
                case AREA_ARMED_BY_USER:
                    e.setEvent(Event.AREA_ARMED_BY_REMOTE);
                    break;
                case AREA_DISARMED_BY_USER:
                    e.setEvent(Event.AREA_DISARMED_BY_REMOTE);
                    break;
                case ZONE_NOT_ARMED_BY_USER:
                    e.setEvent(Event.ZONE_NOT_ARMED_BY_REMOTE);
                    break;
                case ALARM_CLEARED_BY_USER:
                    e.setEvent(Event.ALARM_CLEARED_BY_REMOTE);
                    break;
                case BUZZER_CLEARED_BY_USER:
                    e.setEvent(Event.BUZZER_CLEARED_BY_REMOTE);
                    break;
                case FIRE_CLEARED_BY_USER:
                    e.setEvent(Event.FIRE_CLEARED_BY_REMOTE);
                    break;
            }
        }
        return e;
    }

    /**
     * Works in fixed stages: sensor, section, extender, learn-mode check, device-wide events, then
     * condition recalculation and update signals. Later stages read what earlier ones filled in,
     * such as the section and extender indexes copied from the sensor, and whether sensor, section
     * and extender stayed null decides if an alarm counts as external. Blocked devices, blocked
     * sensors and every caught exception return true. An early false return skips the final
     * calcCondition and signalUpdate calls, while changes made by earlier stages stay in place.
     */
    public boolean analize(IEnvelope env) {
        // One timestamp taken at entry is reused as the received time and guard status time by
        // every stage, so they all carry the same value.
        Date t = new Date(System.currentTimeMillis());
        //проверяем блокировку устройства
        try {
            IDevice dev = deviceHandler.get(env.getDevice());
            // A blocked device ends processing at once with true, before any sensor, section or
            // extender is touched.
            if (dev.isBlocked()) {
                return true;
            }
            ISensor sensor = null;
            //ищем возмжный датчик 
            try {
                // If the index does not resolve, SensorNotFoundException jumps past the whole
                // sensor stage and sensor stays null, which later lets the device-wide default
                // alarm branch treat the event as external. BLOCKED and UNBLOCKED pass the block
                // check below so that a blocked sensor can still change its block state.
                sensor = dev.getSensorByIndex(env.getSensor());
                //игнорируем события если датчик заблокирован
                if (sensor.isBlocked()
                        && (env.getEvent() != Event.UNBLOCKED)
                        && (env.getEvent() != Event.BLOCKED)) {
                    return true;
                }
                //напрявление ищется только если датчик есть
                if ((sensor.getSectionIndex() > 0) && (env.getSection() <= 0)) {
                    // Indexes already carried by the envelope win; only zero or negative values
                    // are replaced from the sensor, so the later stages look up the section and
                    // extender the sensor belongs to.
                    env.setSection(sensor.getSectionIndex());
                }
                if ((sensor.getExtenderIndex() > 0) && (env.getExtender() <= 0)) {
                    // The radio flag is copied only together with the extender index, and it later
                    // selects the URadio extender type for the lookup.
                    env.setExtender(sensor.getExtenderIndex());
                    env.setRadioExtender(sensor.isRadioSensor());
                }

                // The label lets INFO events that must not restore the sensor leave the outer
                // switch directly, skipping the timestamp and status restoration below while still
                // reaching signalUpdate after the switch.
                sensorEvents:
                switch (env.getEventType()) {
                    case ALARM: case SABOTAGE: {
                        // Any pending entry-delay timer on the sensor is cancelled first, so an
                        // alarm or sabotage arriving during the delay stops the generated
                        // penetration alarm from being produced as well.
                        if (sensor.getTimer() != null) {
                            sensor.getTimer().cancel();
                            sensor.getTimer().purge();
                            sensor.setTimer(null);
                        }
                        // Only DRAWDOWN leaves the current status unchanged; HACK and ZONE_HACK
                        // mark a break, FIRE_WARNING an attention state, and every other event,
                        // including the explicit zone-not-armed cases, sets ALERT.
                        switch (env.getEvent()) {
                            case DRAWDOWN:
                                break;
                            case HACK:
                            case ZONE_HACK:
                                sensor.setStatus(SensorStatus.BREAK);
                                break;
                            case FIRE:
                                sensor.setStatus(SensorStatus.ALERT);
                                break;
                            case FIRE_WARNING:
                                sensor.setStatus(SensorStatus.ATTENTION);
                                break;
                            case ZONE_NOT_ARMED_BY_REMOTE:
                            case ZONE_NOT_ARMED_BY_USER:
                                sensor.setStatus(SensorStatus.ALERT);
                                break;
                            case ZONE_NOT_ARMED:
                                sensor.setStatus(SensorStatus.ALERT);
                                break;
                            case ZONE_NOT_ARMED_BY_SMS:
                                sensor.setStatus(SensorStatus.ALERT);
                                break;
                            default:
                                sensor.setStatus(SensorStatus.ALERT);
                                break;
                        }
                        break;
                    }
                    case INFO: {
                        switch (env.getEvent()) {
                            // These restore events only break the inner switch, so control falls
                            // through to the status restoration below.
                            case NORMA_ZONE:
                            case NORMA_ZONE_CUT:
                            case NORMA_ZONE_KZ:
                            case RESTORED_FIRE:
                            case RESTORE_COLD:
                            case RESTORE_GAS:
                            case RESTORE_HOT:
                            case RESTORE_WATER:
                            case ZONE_RESTORE:
                            case CASE_CLOSED:
                            case RESTORED_PENETRATION:
                            case RESTORED_KTS:
                            case RESTORE_FIRE_WARNING:
                                break;
                            // A plain RESTORE is renamed to ZONE_RESTORE and then restored like
                            // the cases above.
                            case RESTORE:
                                env.setEvent(Event.ZONE_RESTORE);
                                break;
                            case UNBLOCKED:
                                if (sensor.isBlocked()) {
                                    // Clears the block only when it is set, and the event then
                                    // skips status restoration.
                                    sensor.setBlocked(false).signalUpdate();
                                }
                                break sensorEvents;
                            case ENTER:
                                //по истечении задержки на вход генерируем тревогу проникновения, если датчик на охране
                                if (sensor.getDelay() > 0) {
                                    // Local copies for the anonymous task; the timer itself is
                                    // captured too so the task can cancel it.
                                    ISensor armedSensor = sensor;
                                    IEnvelope sourceEnvelope = env;
                                    // A Timer runs its task on its own background thread, so the
                                    // task below runs apart from the caller and reads the sensor
                                    // status from that thread.
                                    Timer penetrationTimer = new Timer();
                                    // The task fires one second after the sensor delay, taken in
                                    // milliseconds: a delay of 30000 fires after 31000 ms.
                                    penetrationTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            // Cancelling the timer inside its own task ends its
                                            // background thread once this one-shot run finishes.
                                            penetrationTimer.cancel();
                                            // The sensor is checked again when the delay expires:
                                            // if it is no longer armed or is already in alarm, no
                                            // penetration alarm is produced.
                                            if (armedSensor.isStatusArmed() && !armedSensor.isStatusAlarm()) {
                                                try {
                                                    // The clone of the ENTER envelope gets id -1, the
                                                    // generated flag, the ALARM_PENETRATION event and
                                                    // type, and the current time. The cast requires the
                                                    // envelope to be an Envelope; otherwise the
                                                    // ClassCastException is printed like any other
                                                    // failure here.
                                                    IEnvelope queued = ((Envelope) sourceEnvelope).clone()
                                                            .setId(-1L)
                                                            .setGenerated(true)
                                                            .setEvent(Event.ALARM_PENETRATION)
                                                            .setEventType(Event.ALARM_PENETRATION.getType())
                                                            .setReceivedTime(new Date(System.currentTimeMillis()))
                                                            .signalUpdate();
                                                    // The generated envelope is passed to the envelope
                                                    // handler instead of being applied to the model
                                                    // here.
                                                    envelopeHandler.handle(queued);
                                                } catch (Exception ex) {
                                                    // Failures in the timer thread are only printed;
                                                    // they cannot reach the caller of analize, which has
                                                    // already returned.
                                                    ex.printStackTrace(System.err);
                                                }
                                            }
                                        }
                                    }, sensor.getDelay() + 1000);
                                    // Stored so that a later alarm or sabotage on this sensor, or
                                    // a disarm of its section, can cancel it.
                                    sensor.setTimer(penetrationTimer);
                                }
                                break sensorEvents;
                            // Any other INFO event leaves the sensor status alone.
                            default:
                                break sensorEvents;
                        }
                        // Reached only by the restore events; the restoration is stamped with the
                        // analysis time.
                        env.setReceivedTime(t);
                        try {
                            // The restored status follows the section: NORMA when the section is
                            // under guard, UNLOCK when it is not.
                            ISection se = dev.getSectionByIndex(sensor.getSectionIndex());
                            if (se.getGuardStatus() == GuardStatus.Guard) {
                                sensor.setStatus(SensorStatus.NORMA);
                            } else {
                                sensor.setStatus(SensorStatus.UNLOCK);
                            }
                        } catch (SectionNotFoundException ex) {
                            // Without a section the sensor returns to NORMA unless it already has
                            // UNLOCK, which is then kept.
                            if (sensor.getStatus() != SensorStatus.UNLOCK) {
                                sensor.setStatus(SensorStatus.NORMA);
                            }
                        }

                        break;
                    }
                    case ATTENTION:
                        switch (env.getEvent()) {
                            // For ATTENTION events only BLOCKED changes the sensor, and only when
                            // it is not already blocked.
                            case BLOCKED:
                                if (!sensor.isBlocked()) {
                                    sensor.setBlocked(true).signalUpdate();
                                }
                                break;
                        }
                        break;
                    case GUARD:
                        switch (env.getEvent()) {
                            case AREA_ARMED:
                                //при взятии на охрану устраняем все тревоги по огню, газу и кнопкам
                                if (sensor.isStatusAlarm() && (sensor.isKtsSensor()
                                        || sensor.isFireSensor() || sensor.isGasSensor()
                                        || sensor.isWaterSensor())) {
                                    // Only sensors actually in alarm are reset, and only then is
                                    // the envelope time overwritten.
                                    env.setReceivedTime(t);
                                    sensor.setStatus(SensorStatus.NORMA).signalUpdate();
                                }
                                break;
                        }
                        break;
                    // Any FAULT event marks the sensor faulty, whatever the specific event.
                    case FAULT:
                        sensor.setStatus(SensorStatus.FAULT);
                        break;
                }
                // Runs for every sensor that was found, even when no case above matched.
                sensor.signalUpdate();
            } catch (SensorNotFoundException ex) {
            }

            //теперь раздел
            ISection section = null;
            try {
                // Uses the section index possibly copied from the sensor above; a missing section
                // skips this stage and leaves section null for the external-alarm check.
                section = dev.getSectionByIndex(env.getSection());
                //вот за так любыые события раздела
                switch (env.getEventType()) {
                    case GUARD:
                        // Every GUARD event that is not an arm event is handled as a disarm.
                        if (env.getEvent().isArm()) {
                            // An arm that timeToSend rejects returns false before the section or
                            // any sensor is changed.
                            if (timeToSend(env, dev)) {
                                section.setGuardStatus(GuardStatus.Guard);
                                section.setGuardStatusTime(t);
                                env.setReceivedTime(t);
                                //пытаемся найти тревоги и взвести датчики
                                for (ISensor se : dev.getSensors()) {
                                    // Sensors of this section that are excluded, in alarm or
                                    // faulty are left as they are, so an active alarm survives
                                    // arming.
                                    if (!se.isExcluded() && !se.isStatusAlarm()
                                            && !se.isStatusFault() && (se.getSectionIndex() == section.getIndex())) {
                                        se.setStatus(SensorStatus.NORMA);
                                        se.signalUpdate();
                                    }
                                }
                            } else {
                                return false;
                            }
                        } else {
                            // Disarming has no timeToSend gate and is applied at once.
                            section.setGuardStatus(GuardStatus.NotGuard);
                            section.setGuardStatusTime(t);
                            //снимаем датчики раздела, кроме пожарных, КТС, контрольных, газа и воды
                            for (ISensor se : dev.getSensors()) {
                                if (!se.isFireSensor() && !se.isKtsSensor() && !se.isControlSensor()
                                        && !se.isGasSensor() && !se.isWaterSensor() && !se.isExcluded()
                                        && !se.isStatusFault() && (se.getSectionIndex() == section.getIndex())) {
                                    se.setStatus(SensorStatus.UNLOCK);
                                    se.signalUpdate();
                                    // For those sensors disarming also cancels any pending
                                    // entry-delay timer, so no penetration alarm is generated
                                    // after the section is unguarded.
                                    if (se.getTimer() != null) {
                                        se.getTimer().cancel();
                                        se.getTimer().purge();
                                        se.setTimer(null);
                                    }
                                }
                            }
                        }
                        break;
                }
                // Signalled for any event type once the section resolved, not only for GUARD
                // events.
                section.signalUpdate();
            } catch (SectionNotFoundException ex) {
            }

            //далее обрабатываем расширители
            IExtender extender = null;
            try {
                // Radio extenders are looked up with the URadio type, others with a null type; a
                // miss throws ExtenderNotFoundException and leaves extender null, while a resolved
                // extender suppresses the device channel fault and the external alarm below.
                extender = dev.getExtenderByIndex(env.isRadioExtender() ? ExtenderType.URadio : null, env.getExtender());
                //любые события любого расширителя
                switch (env.getEventType()) {
                    // HACK and ZONE_HACK open the extender box and RESERVE_POWER sets reserve
                    // power; CASE_CLOSED under INFO closes the box again.
                    case ALARM:
                    case SABOTAGE:
                        switch (env.getEvent()) {
                            case HACK:
                            case ZONE_HACK:
                                extender.setBoxOpened(true);
                                break;
                            case RESERVE_POWER:
                                extender.setReservedPower(true);
                                break;
                        }
                        break;
                    case INFO:
                        switch (env.getEvent()) {
                            case CASE_CLOSED:
                                extender.setBoxOpened(false);
                                break;
                        }
                        break;
                    case FAULT:
                        // Both the extender and the device link events toggle the extender link
                        // fault once an extender resolved.
                        switch (env.getEvent()) {
                            case EXTENDER_LINK_FAULT:
                            case DEVICE_LINK_FAIL:
                                extender.setLinkFault(true);
                                break;
                        }
                        break;
                    case LINK:
                        switch (env.getEvent()) {
                            case EXTENDER_LINK_NORMA:
                            case DEVICE_LINK_NORMA:
                                extender.setLinkFault(false);
                                break;
                        }
                        break;
                    // TEST and POWER are handled identically: restored power clears the reserve
                    // flag and RESERVE_POWER sets it, with no delay gate at extender level.
                    case TEST:
                        switch (env.getEvent()) {
                            case POWER_RESTORED:
                            case MAIN_POWER_RESTORED:
                                extender.setReservedPower(false);
                                break;
                            case RESERVE_POWER:
                                extender.setReservedPower(true);
                                break;
                        }
                        break;
                    case POWER:
                        switch (env.getEvent()) {
                            case POWER_RESTORED:
                            case MAIN_POWER_RESTORED:
                                extender.setReservedPower(false);
                                break;
                            case RESERVE_POWER:
                                extender.setReservedPower(true);
                                break;
                        }
                        break;
                }
                // Signalled for any event type once the extender resolved.
                extender.signalUpdate();
            } catch (ExtenderNotFoundException ex) {
            }
            //проверка учебного режима       
            try {
                // Learn mode is switched off when parameter PK5 of the PK4 channel is null or
                // false; if the channel or parameter lookup throws, learn mode is left as it is.
                Boolean pk5 = (Boolean) dev.getChannel(ChannelType.PK4).getParameter("PK5");
                if ((pk5 == null || !pk5) && dev.isLearnMode()) {
                    dev.setLearnMode(false);
                }
            } catch (ChannelNotFoundException | ParameterNotFoundException ex) {
            }
            // Called here after the component stages and once more after the device-wide flags
            // below change.
            dev.calcCondition();
            //теперь вот за так события устройства в целом
            switch (env.getEventType()) {
                case ALARM:
                case SABOTAGE:
                    switch (env.getEvent()) {
                        case HACK:
                        case ZONE_HACK:
                            dev.setBoxOpened(true);
                            break;
                        case SIM_CHANGED:
                            break;
                        case RESERVE_POWER:
                            // RESERVE_POWER follows the same rule under ALARM, TEST and POWER. An
                            // envelope already marked while the device is no longer on reserve
                            // power is marked processed and dropped with false. On first sight the
                            // envelope is marked and the device put on reserve power. The alarm
                            // flag is raised only once timeToSend sees the power-fault timeout
                            // elapsed; before that false is returned.
                            if (!dev.isReservedPower() && env.isMarked()) {
                                env.setProcessed(true).setMarked(true);
                                return false;
                            } else if (!env.isMarked()) {
                                env.setMarked(true);
                                dev.setReservedPower(true);
                            }
                            // Example with a 60000 ms timeout: on first analysis the envelope is
                            // marked and 0 ms have passed, so false. If the same envelope is
                            // analysed again 60000 ms after its received time with the device
                            // still on reserve power, both branches above are skipped and the
                            // alarm flag is set; if power was restored meanwhile, the first branch
                            // drops it.
                            if (timeToSend(env, dev)) {
                                dev.setReservedPowerAlarm(true);
                            } else {
                                return false;
                            }
                            break;
                        case TEMPERATURE_LOW:
                            dev.setCold(true);
                            break;
                        case TEMPERATURE_HIGHT:
                            dev.setHot(true);
                            break;
                        default:
                            // Any other alarm or sabotage raises the external alarm only when the
                            // device is not already in alarm, no sensor, section or extender
                            // resolved and engineer mode is off, that is, when no component can
                            // carry the alarm.
                            if ((dev.getAlarmStatus() != AlarmStatus.Alarm) && (section == null)
                                    && (sensor == null) && (extender == null) && !dev.isEngineerMode()) {
                                dev.setExtAlarm(true);
                            }
                            break;
                    }
                    break;
                case FAULT:
                    switch (env.getEvent()) {
                        case LINK_FAIL:
                        case DEVICE_LINK_FAIL:
                        case RADIO_FAIL:
                        case CONTROL_LINK_FAIL:
                        case DEVICE_CONTROL_LOST:
                        case CONTROL_LINK_NOISE:
                        case CHANNEL_FAIL:
                            // A link failure reported through a resolved extender is left to the
                            // extender stage and does not set the device channel fault.
                            if (extender == null) {
                                dev.setChanFault(true);
                            }
                            break;
                    }
                    break;
                case INFO:
                    switch (env.getEvent()) {
                        // LOGIN turns learn mode on; a wrong password or a device on or off event
                        // turns it off.
                        case LOGIN:
                            dev.setLearnMode(true);
                            break;
                        case WRONG_PASSWORD:
                            dev.setLearnMode(false);
                            break;
                        case DEVICE_ON:
                        case DEVICE_OFF:
                            dev.setLearnMode(false);
                            break;
                        case TEMPERATURE_NORMA:
                            dev.setCold(false);
                            dev.setHot(false);
                            break;
                        // Сброс высокой температуры
                        case RESTORE_HOT:
                            dev.setHot(false);
                            break;
                        // Сброс низкой температуры
                        case RESTORE_COLD:
                            dev.setCold(false);
                            break;
                        case CASE_CLOSED:
                            // Only a case-closed event without an extender index closes the device
                            // box; extender boxes are cleared in the extender stage.
                            if (env.getExtender() <= 0) {
                                dev.setBoxOpened(false);
                            }
                            break;
                        // For CSD, GPRS and SMS the envelope value becomes SIM plus the number of
                        // the first active phone; with no active phone the value is left as
                        // received.
                        case CHANNEL_CSD:
                            dev.setLinkStatus(LinkStatus.CSD);
                            for (IPhone p : dev.getPhones()) {
                                if (p.isActive()) {
                                    env.setValue("SIM" + p.getSimNumber());
                                    break;
                                }
                            }
                            break;
                        case CHANNEL_GPRS:
                            dev.setLinkStatus(LinkStatus.GPRS);
                            for (IPhone p : dev.getPhones()) {
                                if (p.isActive()) {
                                    env.setValue("SIM" + p.getSimNumber());
                                    break;
                                }
                            }
                            break;
                        case CHANNEL_ETHERNET:
                            dev.setLinkStatus(LinkStatus.Ethernet);
                            break;
                        case CHANNEL_RADIO:
                            dev.setLinkStatus(LinkStatus.Radiochannel);
                            break;
                        case CHANNEL_SMS:
                            dev.setLinkStatus(LinkStatus.SMS);
                            for (IPhone p : dev.getPhones()) {
                                if (p.isActive()) {
                                    env.setValue("SIM" + p.getSimNumber());
                                    break;
                                }
                            }
                            break;
                        case SIM_CARD:
                            // The value must start with SIM in any letter case; the digits after
                            // those three characters are parsed, so SIM2 selects SIM number 2, and
                            // non-numeric text throws NumberFormatException, which the outer catch
                            // prints before returning true.
                            if (env.getValue().toString().trim().toUpperCase().startsWith("SIM")) {
                                int n = Integer.parseInt(env.getValue().toString().trim().substring(3));
                                boolean found = false;
                                // Exactly the phones with the matching number become active and
                                // all others inactive; each phone is signalled whether or not it
                                // changed.
                                for (IPhone p : dev.getPhones()) {
                                    if (p.getSimNumber() == n) {
                                        p.setActive(true);
                                        found = true;
                                    } else {
                                        p.setActive(false);
                                    }
                                    p.signalUpdate();
                                }
                                if (!found) {
                                    // An unknown SIM number gets a new phone entry, which is not
                                    // set active here.
                                    dev.addPhone().setSimNumber(n);
                                }
                            }
                            break;
                        case LOW_BALANCE:
                        case BALANCE:
                            // The value is expected as the SIM number, a comma, then the amount,
                            // so SIM1, 150.5 gives SIM 1 and amount 150.5; a value without a comma
                            // throws ArrayIndexOutOfBoundsException into the outer catch.
                            if (env.getValue().toString().trim().toUpperCase().startsWith("SIM")) {
                                int n = Integer.parseInt(env.getValue().toString().split(",")[0].trim().substring(3));
                                // Every occurrence of the escaped character is removed from the
                                // amount before parsing.
                                String bs = env.getValue().toString().split(",")[1].trim().replace("\u0440", "");
                                double bal = 0;
                                // An empty amount, or one starting with a question mark, is taken
                                // as 0 instead of being parsed.
                                if (!bs.isEmpty() && !bs.startsWith("?")) {
                                    bal = Double.parseDouble(bs);
                                }
                                IPhone pp = null;
                                // If several phones share the number, the last one in the list is
                                // used.
                                for (IPhone p : dev.getPhones()) {
                                    if (p.getSimNumber() == n) {
                                        pp = p;
                                    }
                                }
                                if (pp == null) {
                                    pp = dev.addPhone().setSimNumber(n);
                                }
                                // A BALANCE report is turned into BALANCE_NORMA with its matching
                                // type and a cleared value, and the amount becomes the phone
                                // balance.
                                if (Event.BALANCE == env.getEvent()) {
                                    env.setValue("").setEvent(Event.BALANCE_NORMA).setEventType(Event.BALANCE_NORMA.getType());
                                    pp.setBalance(bal);
                                } else {
                                    // For LOW_BALANCE the amount is stored as the phone balance
                                    // limit and the event keeps its type.
                                    env.setValue("");
                                    pp.setBalanceLimit(bal);
                                }
                                pp.signalUpdate();
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                // Restored power clears both the reserve-power state and its alarm at once, with
                // no delay.
                case TEST:
                    switch (env.getEvent()) {
                        case POWER_RESTORED:
                        case MAIN_POWER_RESTORED:
                            dev.setReservedPower(false);
                            dev.setReservedPowerAlarm(false);
                            break;
                        case RESERVE_POWER:
                            if (!dev.isReservedPower() && env.isMarked()) {
                                env.setProcessed(true).setMarked(true);
                                return false;
                            } else if (!env.isMarked()) {
                                env.setMarked(true);
                                dev.setReservedPower(true);
                            }
                            if (timeToSend(env, dev)) {
                                dev.setReservedPowerAlarm(true);
                            } else {
                                return false;
                            }
                            break;
                    }
                    break;

                case POWER:
                    switch (env.getEvent()) {
                        case POWER_RESTORED:
                        case MAIN_POWER_RESTORED:
                            dev.setReservedPower(false);
                            dev.setReservedPowerAlarm(false);
                            break;
                        case RESERVE_POWER:
                            if (!dev.isReservedPower() && env.isMarked()) {
                                env.setProcessed(true).setMarked(true);
                                return false;
                            } else if (!env.isMarked()) {
                                env.setMarked(true);
                                dev.setReservedPower(true);
                            }
                            if (timeToSend(env, dev)) {
                                dev.setReservedPowerAlarm(true);
                            } else {
                                return false;
                            }
                            break;
                    }
                    break;
                case CONTROL:
                    switch (env.getEvent()) {
                        case LEARNING_STARTED:
                            dev.setLearnMode(true);
                            break;
                        case LEARNING_STOPPED:
                            dev.setLearnMode(false);
                            break;
                        case RESTART:
                            String version = "";
                            if (env.getSourceMessage().toString().contains("Вер.")) {
                                // The text after either marker is trimmed and cut at the first
                                // space, so the first word following it becomes the firmware
                                // version; without a marker the stored version is kept.
                                version = env.getSourceMessage().toString().substring(env.getSourceMessage().toString().indexOf("Вер.") + 4).trim().split(" ")[0];
                                dev.setFirmwareVersion(version);
                            } else if (env.getSourceMessage().toString().contains("Ver.")) {
                                version = env.getSourceMessage().toString().substring(env.getSourceMessage().toString().indexOf("Ver.") + 4).trim().split(" ")[0];
                                dev.setFirmwareVersion(version);
                            }
                            // Every restart queues a configuration request, whether or not a
                            // version was found.
                            dev.getCommandsQueue().add(new CommandDescriptor(Command.GetConfig));
                            break;
                    }
                    break;
            }

            // Recomputed after the device flags change, then envelope and device are signalled.
            dev.calcCondition();
            env.signalUpdate();
            dev.signalUpdate();
            return true;
        } catch (DeviceNotFoundException ex) {
            // The device may have been removed; the envelope is still answered with true.
            ex.printStackTrace(System.err);
            //если устройство удалено к примеру
            return true;
        } catch (Exception ex) {
            // Any other failure, including parse errors in envelope values, is printed and also
            // returns true, leaving changes made before the failure in place.
            ex.printStackTrace(System.err);
            return true;
        }
    }

    //универсальный таймаут на тревогу
    public boolean timeToSend(IEnvelope env, IDevice dev) {
        // Decides whether an event has waited long enough; failed section or sensor lookups are
        // ignored. For ALARM, ENTER and ZONE_RESTORE with a sensor whose delay is nonzero, a
        // negative delay returns false on every call, and a positive one returns false until that
        // many milliseconds have passed since the received time. RESERVE_POWER waits for the
        // device power-fault timeout.
        ISection section = null;
        ISensor sensor = null;
        try {
            section = dev.getSectionByIndex(env.getSection());
        } catch (Exception ex) {
        }
        try {
            sensor = dev.getSensorByIndex(env.getSensor());
        } catch (Exception ex) {
        }
        if (((env.getEvent() == Event.ALARM) || (env.getEvent() == Event.ENTER) || (env.getEvent() == Event.ZONE_RESTORE))) {
            if ((sensor != null) && (sensor.getDelay() != 0)) {
                // Example: with a 10000 ms delay, an alarm received 4000 ms ago gives false, and
                // from 10000 ms on it gives true.
                if ((sensor.getDelay() < 0)
                        || (System.currentTimeMillis() - env.getReceivedTime().getTime() < sensor.getDelay())) {
                    return false;
                }
            }
        } else if (env.getEvent() == Event.RESERVE_POWER) {
            // Equality counts as elapsed, so a zero timeout lets reserve power through at once.
            return System.currentTimeMillis() - env.getReceivedTime().getTime() >= dev.getPowerFaultTimeout();
        }
        // No sensor, a zero delay, or any other event type lets the event through.
        return true;
    }
}
