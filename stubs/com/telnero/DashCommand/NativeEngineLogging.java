// Stand-in for the native engine (not rebuilt): data logging of the simulated vehicle's PIDs, the recorded logs, playback and export.
package com.telnero.DashCommand;

import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class NativeEngineLogging {

	/** A frame a second, when recording and when playing back. */
	static final int FRAME_MS = 1000;

	/** 1 stopped, 2 logging; 3 plays back a log and 4 pauses it. */
	static int loggingState = 1;
	/** The logged PIDs: id and the English-units flag. */
	static final List<Object[]> loggedPids = new ArrayList<>();
	static final List<String> mandatoryPids = new ArrayList<>();
	static final Map<Integer, Log> logs = new LinkedHashMap<>();
	static int nextLogKey = 1;
	static boolean updates = false;
	private static Log recording = null;
	private static Runnable ticker = null;
	/** The log being played back and its current frame. */
	private static Log playing = null;
	private static int frame = 0;
	/** Live statistics of each PID since the last reset: {English, metric} x {min, max, sum}, count. */
	private static final Map<String, double[]> stats = new HashMap<>();

	/** One recorded log: its PIDs and one frame a second of {metric values, English values}. */
	static class Log {
		int vehicleKey;
		String name;
		String dateTime;
		final List<String> pids = new ArrayList<>();
		final List<double[][]> frames = new ArrayList<>();
	}

	/** Clears what the tests' engine reset does not reach. */
	static void reset() {
		recording = null;
		ticker = null;
		playing = null;
		updates = false;
		stats.clear();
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

	/** The simulated vehicle's reading of a PID now: {English, metric}. */
	private static double[] read(String id) {
		String[] pid = NativeEnginePids.find(id);
		return pid == null ? new double[]{NativeEnginePids.metricValue(id), NativeEnginePids.metricValue(id)}
			: new double[]{NativeEnginePids.value(id, pid[3]), NativeEnginePids.value(id, pid[4])};
	}

	static String format(double v) {
		return v == Math.rint(v) ? "" + (long)v : String.format(Locale.US, "%.1f", v);
	}

	/** {id, name, English units, value, min, avg, max, metric units, value, min, avg, max} from a reading and its statistics. */
	private static String[] record(String id, double[] value, double[] s) {
		String[] pid = NativeEnginePids.find(id);
		String[] r = {id, pid == null ? id : pid[1], pid == null ? "" : pid[3], "", "", "", "",
			pid == null ? "" : pid[4], "", "", "", ""};
		for (int u = 0; u < 2 && value != null; u++) {
			r[3 + 5 * u] = format(value[u]);
			r[4 + 5 * u] = format(s[6] == 0 ? value[u] : s[3 * u]);
			r[5 + 5 * u] = format(s[6] == 0 ? value[u] : s[3 * u + 2] / s[6]);
			r[6 + 5 * u] = format(s[6] == 0 ? value[u] : s[3 * u + 1]);
		}
		return r;
	}

	private static void addTo(double[] s, double[] value) {
		for (int u = 0; u < 2; u++) {
			s[3 * u] = s[6] == 0 ? value[u] : Math.min(s[3 * u], value[u]);
			s[3 * u + 1] = s[6] == 0 ? value[u] : Math.max(s[3 * u + 1], value[u]);
			s[3 * u + 2] += value[u];
		}
		s[6]++;
	}

	private static double[] stats(String id) {
		synchronized (stats) {
			double[] s = stats.get(id);
			if (s == null)
				stats.put(id, s = new double[7]);
			return s;
		}
	}

	/** The PID's current value with its minimum, average and maximum since the last reset; empty values while not connected. */
	static String[] pidRecord(String id) {
		return record(id, NativeEngine.isConnected() ? read(id) : null, stats(id));
	}

	static void setLoggingState(int state) {
		if (state == 5) {
			// Reset drops a recording that has not been stopped and starts the statistics again.
			recording = null;
			synchronized (stats) {
				stats.clear();
			}
			state = 1;
		} else if (state == 2 && loggingState != 2) {
			playing = null;
			if (NativeEngine.isConnected()) {
				recording = new Log();
				recording.vehicleKey = MainActivity.GetCurrentVehicleKey();
				Date start = new Date();
				recording.dateTime = DateFormat.getDateTimeInstance().format(start);
				recording.name = "Log " + new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(start);
				for (String pid : (String[])pidList()[0])
					recording.pids.add(pid);
				if (MainActivity.Logging_GetEnableMandatoryPids())
					synchronized (mandatoryPids) {
						for (String pid : mandatoryPids)
							if (!recording.pids.contains(pid))
								recording.pids.add(pid);
					}
			}
		} else if (state == 1) {
			if (recording != null)
				synchronized (logs) {
					logs.put(nextLogKey++, recording);
				}
			recording = null;
			playing = null;
		}
		loggingState = state == 2 && recording == null ? 1 : state;
		tick();
		NativeEngine.callback("loggingStateChanged", Integer.valueOf(loggingState));
	}

	/** While the screen wants updates, a log records or plays back, the engine handles a frame a second. */
	static void tick() {
		if (ticker != null || (!updates && loggingState != 2 && loggingState != 3))
			return;
		ticker = () -> {
			ticker = null;
			if (loggingState == 3 && playing != null)
				playFrame();
			else if (NativeEngine.isConnected()) {
				if (recording != null && loggingState == 2) {
					double[][] f = new double[2][recording.pids.size()];
					for (int i = 0; i < recording.pids.size(); i++) {
						double[] value = read(recording.pids.get(i));
						f[0][i] = value[1];
						f[1][i] = value[0];
					}
					recording.frames.add(f);
				}
				List<String> values = new ArrayList<>();
				for (String id : (String[])pidList()[0]) {
					double[] value = read(id), s = stats(id);
					synchronized (stats) {
						addTo(s, value);
					}
					for (String v : record(id, value, s))
						values.add(v);
				}
				if (updates)
					NativeEngine.callback("OnPidReceived", (Object)values.toArray(new String[0]));
			}
			tick();
		};
		NativeEngine.main().postDelayed(ticker, FRAME_MS);
	}

	/** Shows the current frame of the log played back, with the statistics of the frames up to it, and moves on. */
	private static void playFrame() {
		Log log = playing;
		int n = log.frames.size();
		if (n > 0 && updates) {
			List<String> values = new ArrayList<>();
			for (int i = 0; i < log.pids.size(); i++) {
				double[] s = new double[7];
				for (int f = 0; f <= frame; f++)
					addTo(s, new double[]{log.frames.get(f)[1][i], log.frames.get(f)[0][i]});
				for (String v : record(log.pids.get(i), new double[]{log.frames.get(frame)[1][i], log.frames.get(frame)[0][i]}, s))
					values.add(v);
			}
			NativeEngine.callback("OnPidReceived", (Object)values.toArray(new String[0]));
		}
		frame++;
		NativeEngine.callback("showPlaybackProgress", Integer.valueOf(Math.min(frame, n)), Integer.valueOf(n));
		if (frame >= n) {
			if (MainActivity.Logging_GetLoopPlayback() && n > 0) {
				frame = 0;
			} else {
				// At the end the log stays loaded, paused; Play starts it again.
				loggingState = 4;
				NativeEngine.callback("loggingStateChanged", Integer.valueOf(4));
			}
		}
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

	/** {name, date and time, duration and size}. */
	static String[] logInfo(int key) {
		Log log = log(key);
		if (log == null)
			return new String[]{"", "", ""};
		long seconds = (long)log.frames.size() * FRAME_MS / 1000;
		return new String[]{log.name, log.dateTime, String.format(Locale.US, "%d:%02d:%02d, ", seconds / 3600, seconds / 60 % 60, seconds % 60)
			+ MainActivity.GetFilesizeString(logData(key).length)};
	}

	/** The log's own file: a header line per PID, then one line of metric values per frame. */
	static byte[] logData(int key) {
		Log log = log(key);
		if (log == null)
			return null;
		StringBuilder s = new StringBuilder("LGF1\n");
		s.append("NAME,").append(log.name).append('\n');
		for (String pid : log.pids)
			s.append("PID,").append(pid).append('\n');
		for (double[][] frame : log.frames) {
			for (int i = 0; i < frame[0].length; i++)
				s.append(i > 0 ? "," : "").append(format(frame[0][i]));
			s.append('\n');
		}
		return s.toString().getBytes();
	}

	static void rename(int key, String name) {
		Log log = log(key);
		if (log != null)
			log.name = name;
	}

	static void delete(int[] keys) {
		synchronized (logs) {
			for (int key : keys)
				logs.remove(key);
		}
	}

	/** The frames as CSV: a time column, then one column per PID in metric units. */
	static String csv(Log log) {
		StringBuilder s = new StringBuilder("Time (s)");
		for (String pid : log.pids) {
			String[] info = NativeEnginePids.find(pid);
			s.append(',').append(info == null ? pid : info[1] + (info[4].equals("") ? "" : " (" + info[4] + ")"));
		}
		s.append('\n');
		for (int f = 0; f < log.frames.size(); f++) {
			s.append(format((double)f * FRAME_MS / 1000));
			for (double v : log.frames.get(f)[0])
				s.append(',').append(format(v));
			s.append('\n');
		}
		return s.toString();
	}

	static Object call(int id, Object[] a) {
		switch (id) {
		case 150: {
			Log log = log((Integer)a[0]);
			if (log != null) {
				if (loggingState == 2)
					setLoggingState(1);
				playing = log;
				frame = 0;
				loggingState = 3;
				NativeEngine.callback("loggingStateChanged", Integer.valueOf(3));
				NativeEngine.callback("showPlaybackControls");
				NativeEngine.callback("showPlaybackProgress", Integer.valueOf(0), Integer.valueOf(log.frames.size()));
				tick();
			}
			return null;
		}
		case 151:
			delete((int[])a[0]);
			NativeEngine.callback("onLogsDeleted");
			return null;
		case 370:
			updates = (Boolean)a[0];
			tick();
			return null;
		// The logger reads the PID list on every frame, so a restart has nothing more to do.
		case 371: return null;
		// playback: 374 plays (again from the start at the end), 375 pauses, 376 seeks to {Integer percent}
		case 374:
			if (playing != null && loggingState != 3) {
				if (frame >= playing.frames.size())
					frame = 0;
				loggingState = 3;
				tick();
				NativeEngine.callback("loggingStateChanged", Integer.valueOf(3));
			}
			return null;
		case 375:
			if (playing != null && loggingState == 3) {
				loggingState = 4;
				NativeEngine.callback("loggingStateChanged", Integer.valueOf(4));
			}
			return null;
		case 376:
			if (playing != null) {
				int n = playing.frames.size();
				frame = Math.max(0, Math.min(n, (Integer)a[0] * n / 100));
				NativeEngine.callback("showPlaybackProgress", Integer.valueOf(frame), Integer.valueOf(n));
			}
			return null;
		case 381: return loggingState;
		case 382: return playing == null ? 0 : playing.frames.size();
		case 383: return playing == null ? 0 : frame;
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
