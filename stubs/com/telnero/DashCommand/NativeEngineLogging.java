// Stand-in for the native engine (not rebuilt): data logging of the simulated vehicle's PIDs, the recorded logs, playback and export.
package com.telnero.DashCommand;

import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class NativeEngineLogging {

	/** 1 stopped, 2 logging; 3 and 4 play back a log. */
	static int loggingState = 1;
	/** The logged PIDs: id and the English-units flag. */
	static final List<Object[]> loggedPids = new ArrayList<>();
	static final List<String> mandatoryPids = new ArrayList<>();
	static final Map<Integer, Log> logs = new LinkedHashMap<>();
	static int nextLogKey = 1;
	static boolean updates = false;
	private static Log recording = null;
	private static Runnable ticker = null;

	/** One recorded log: its PIDs and one frame of metric values a second. */
	static class Log {
		int vehicleKey;
		String name;
		String dateTime;
		long start;
		final List<String> pids = new ArrayList<>();
		final List<double[]> frames = new ArrayList<>();
	}

	static Object[] pidList() {
		synchronized (loggedPids) {
			String[] ids = new String[loggedPids.size()];
			int[] flags = new int[loggedPids.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = (String)loggedPids.get(i)[0];
				flags[i] = (Integer)loggedPids.get(i)[1];
			}
			return new Object[]{ids, flags};
		}
	}

	static void setPidList(String[] ids, int[] flags) {
		synchronized (loggedPids) {
			loggedPids.clear();
			for (int i = 0; i < ids.length; i++)
				loggedPids.add(new Object[]{ids[i], flags[i]});
		}
	}

	static void removePids(int[] positions) {
		synchronized (loggedPids) {
			int[] sorted = positions.clone();
			java.util.Arrays.sort(sorted);
			for (int i = sorted.length - 1; i >= 0; i--)
				if (sorted[i] < loggedPids.size())
					loggedPids.remove(sorted[i]);
		}
	}

	/** {id, name, English units, value, min, avg, max, metric units, value, min, avg, max}. */
	static String[] pidRecord(String id) {
		String[] pid = NativeEnginePids.find(id);
		if (pid == null)
			return new String[]{id, id, "", "", "", "", "", "", "", "", "", ""};
		String english = "" + NativeEnginePids.value(id, pid[3]), metric = "" + NativeEnginePids.value(id, pid[4]);
		if (!NativeEngine.isConnected())
			english = metric = "";
		return new String[]{id, pid[1], pid[3], english, english, english, english, pid[4], metric, metric, metric, metric};
	}

	static void setLoggingState(int state) {
		if (state == 5) {
			recording = null;
			state = 1;
		} else if (state == 2 && loggingState != 2 && NativeEngine.isConnected()) {
			recording = new Log();
			recording.vehicleKey = MainActivity.GetCurrentVehicleKey();
			recording.start = System.currentTimeMillis();
			recording.dateTime = DateFormat.getDateTimeInstance().format(new Date(recording.start));
			recording.name = "Log " + recording.dateTime;
			for (String pid : (String[])pidList()[0])
				recording.pids.add(pid);
		} else if (state == 1 && recording != null) {
			synchronized (logs) {
				logs.put(nextLogKey++, recording);
			}
			recording = null;
		}
		loggingState = state == 2 && !NativeEngine.isConnected() ? 1 : state;
		tick();
		final int newState = loggingState;
		NativeEngine.callback("loggingStateChanged", Integer.valueOf(newState));
	}

	/** While the screen wants updates or a log records, the simulated vehicle sends a frame a second. */
	static void tick() {
		if (ticker != null || (!updates && loggingState != 2))
			return;
		ticker = () -> {
			ticker = null;
			if (recording != null && loggingState == 2) {
				double[] frame = new double[recording.pids.size()];
				for (int i = 0; i < frame.length; i++)
					frame[i] = NativeEnginePids.metricValue(recording.pids.get(i));
				recording.frames.add(frame);
			}
			if (updates && NativeEngine.isConnected()) {
				List<String> values = new ArrayList<>();
				for (String id : (String[])pidList()[0])
					for (String v : pidRecord(id))
						values.add(v);
				NativeEngine.callback("OnPidReceived", (Object)values.toArray(new String[0]));
			}
			tick();
		};
		NativeEngine.main().postDelayed(ticker, 1000);
	}

	static int[] logKeys(int vehicleKey) {
		synchronized (logs) {
			List<Integer> keys = new ArrayList<>();
			for (Map.Entry<Integer, Log> log : logs.entrySet())
				if (vehicleKey == -1 || log.getValue().vehicleKey == vehicleKey)
					keys.add(log.getKey());
			int[] result = new int[keys.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = keys.get(i);
			return result;
		}
	}

	static Log log(int key) {
		synchronized (logs) {
			return logs.get(key);
		}
	}

	static String[] logInfo(int key) {
		Log log = log(key);
		if (log == null)
			return new String[]{"", "", ""};
		return new String[]{log.name, log.dateTime, MainActivity.GetFilesizeString(logData(key).length)};
	}

	/** The log's own file: a header line per PID, then one line of values per frame. */
	static byte[] logData(int key) {
		Log log = log(key);
		if (log == null)
			return null;
		StringBuilder s = new StringBuilder("LGF1\n");
		for (String pid : log.pids)
			s.append("PID,").append(pid).append('\n');
		for (double[] frame : log.frames) {
			for (int i = 0; i < frame.length; i++)
				s.append(i > 0 ? "," : "").append(frame[i]);
			s.append('\n');
		}
		return s.toString().getBytes();
	}

	static void rename(int key, String name) {
		Log log = log(key);
		if (log != null)
			log.name = name;
	}

	static void deleteVehicleLogs(int vehicleKey) {
		for (int key : logKeys(vehicleKey))
			synchronized (logs) {
				logs.remove(key);
			}
	}

	/** The frames as CSV: a time column, then one column per PID in metric units. */
	static String csv(Log log) {
		StringBuilder s = new StringBuilder("Time (s)");
		for (String pid : log.pids) {
			String[] info = NativeEnginePids.find(pid);
			s.append(',').append(info == null ? pid : info[1] + " (" + info[4] + ")");
		}
		s.append('\n');
		for (int f = 0; f < log.frames.size(); f++) {
			s.append(f);
			for (double v : log.frames.get(f))
				s.append(',').append(v);
			s.append('\n');
		}
		return s.toString();
	}

	static Object call(int id, Object[] a) {
		switch (id) {
		case 150:
			if (log((Integer)a[0]) != null) {
				loggingState = 3;
				NativeEngine.callback("loggingStateChanged", Integer.valueOf(3));
				NativeEngine.callback("showPlaybackControls");
			}
			return null;
		case 151:
			for (int key : (int[])a[0])
				synchronized (logs) {
					logs.remove(key);
				}
			NativeEngine.callback("onLogsDeleted");
			return null;
		case 370:
			updates = (Boolean)a[0];
			tick();
			return null;
		case 371: return null;
		case 381: return loggingState;
		case 390:
			synchronized (mandatoryPids) {
				mandatoryPids.clear();
				for (String pid : (String[])a[0])
					mandatoryPids.add(pid);
			}
			return null;
		case 410: case 411: {
			Log log = log((Integer)a[0]);
			boolean ok = log != null;
			if (ok) {
				try (FileOutputStream out = new FileOutputStream((String)a[1])) {
					out.write(id == 410 ? csv(log).getBytes() : logData((Integer)a[0]));
				} catch (Exception e) {
					ok = false;
				}
			}
			NativeEngine.callback(id == 410 ? "onSaveCsvFinished" : "onSaveLgfFinished", Boolean.valueOf(ok));
			return null;
		}
		}
		return null;
	}
}
