package com.dordadex.pbmain;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.regex.Pattern;

class ProcessOutputThread extends Thread {
	private boolean running = false;
	final ProcessRunner runner;
	private Pattern filter;
	private String[] command;
	private Process process = null;
	private BufferedReader reader;
	private BufferedWriter writer;

	ProcessOutputThread(ProcessRunner runner) {
		this.runner = runner;
	}

	boolean isRunning() {
		return running;
	}

	/**
	 * sets up the command to run and opens the output file
	 * 
	 * @param cmd
	 *            string array of the command and its parameters
	 * @param outputFileName
	 *            file to write
	 * @param outFilter
	 *            filter used to cull output, or null to write everything
	 * @return true if the output file was set up, otherwise false
	 */
	boolean open(String[] cmd, String outputFileName, Pattern outFilter) {
		command = cmd;
		filter = outFilter;
		FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(outputFileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		OutputStreamWriter output = new OutputStreamWriter(outputStream);
		writer = new BufferedWriter(output, 1024);
		return true;
	}

	/**
	 * signals the thread to stop, and destroys the process
	 */
	void stopProcess() {
		running = false;
		if (process != null) {
			process.destroy();
		}
	}

	@Override
	public void run() {

		int state = MainActivity.getInvertedState();
		try {

			/* execute the process, and get a reader to its output */
			process = Runtime.getRuntime().exec(command);
			reader = new BufferedReader(new InputStreamReader(process
					.getInputStream()), 1024);

			int count = 0;
			String line;

			/* read from the process and write to the file */
			while (running && (line = reader.readLine()) != null) {
				/* filter output unless the currently selected filter matches */
				if (filter == null || filter.matcher(line).matches()) {
					/* write the output to the file */
					writer.write(line);
					writer.newLine();

					/* flush the file if the line limit has been reached */
					count++;
					if (count > 20) {
						writer.flush();
						if (state != 0) {
							break;
						}
						count = 0;
					}
				}
			}
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				writer.close();
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		ProcessRunner.setOutputThread(runner, null);
	}

	@Override
	public synchronized void start() {
		running = true;
		super.start();
	}
}
