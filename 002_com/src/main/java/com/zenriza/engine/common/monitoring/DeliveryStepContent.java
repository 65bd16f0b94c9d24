package com.zenriza.engine.common.monitoring;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The steps and links of a process of a session, with their states.
 */
@Getter
public class DeliveryStepContent {

	private final String sessionId;
	private final String processId;
	private final String processName;
	private final List<Step> steps = new ArrayList<>();
	private final List<Link> links = new ArrayList<>();

	public DeliveryStepContent(String sessionId, String processId, String processName) {
		this.sessionId = sessionId;
		this.processId = processId;
		this.processName = processName;
	}

	@Getter
	@AllArgsConstructor
	public static class Step {
		private final String name;
		private final String id;
		private final boolean process;
		/** the technology of a step that is not a process, else null */
		private final String technology;
		private final int state;
		private final Map<String, String> altIds = new HashMap<>();
		private final Map<String, String> properties = new HashMap<>();
	}

	@Getter
	@AllArgsConstructor
	public static class Link {
		private final String sourceId;
		private final String targetId;
		private final int state;
	}
}
