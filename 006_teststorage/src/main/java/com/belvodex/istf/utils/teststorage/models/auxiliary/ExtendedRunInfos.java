/*
 * Holds one page of run results: the runs list, links to the previous and next page, and aggregate
 * maps of totals, failure reasons and known bugs. The pass-through getters at the end read
 * straight into the nested Pages and Aggregate objects, so setUri must be called before
 * getNextPageUri or getPreviousPageUri, and setAggregate before the getAggregate* methods;
 * otherwise they throw NullPointerException.
 */
package com.belvodex.istf.utils.teststorage.models.auxiliary;

import java.net.URI;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class ExtendedRunInfos {
	
	private Pages uri;
	private List<ExtendedRunInfo> runs;
	private Aggregate aggregate;

	/**
	 * Pages and Aggregate are non-static inner classes, so code that builds one directly needs an
	 * enclosing instance, as in outer.new Pages().
	 */
	public class Pages {
		private URI previousPage;
		private URI nextPage;

		public URI getPreviousPage() {
			return previousPage;
		}

		public void setPreviousPage(URI previousPage) {
			this.previousPage = previousPage;
		}

		public URI getNextPage() {
			return nextPage;
		}

		public void setNextPage(URI nextPage) {
			this.nextPage = nextPage;
		}
	}
	
	public class Aggregate {
		private Map<String, Integer> totals;
		/**
		 * Totals and failure reasons map a string key to a count, while known bugs map a string
		 * key to a string value.
		 */
		private Map<String, Integer> failureReasons;
		private Map<String, String> knownBugs;

		public Map<String, Integer> getTotals() {
			return totals;
		}

		public void setTotals(Map<String, Integer> totals) {
			this.totals = totals;
		}

		public Map<String, Integer> getFailureReasons() {
			return failureReasons;
		}

		public void setFailureReasons(Map<String, Integer> failureReasons) {
			this.failureReasons = failureReasons;
		}

		public Map<String, String> getKnownBugs() {
			return knownBugs;
		}

		public void setKnownBugs(Map<String, String> knownBugs) {
			this.knownBugs = knownBugs;
		}
	}

	public Pages getUri() {
		return uri;
	}

	public void setUri(Pages uri) {
		this.uri = uri;
	}

	public List<ExtendedRunInfo> getRuns() {
		return runs;
	}

	public void setRuns(List<ExtendedRunInfo> runs) {
		this.runs = runs;
	}

	public Aggregate getAggregate() {
		return aggregate;
	}

	public void setAggregate(Aggregate aggregate) {
		this.aggregate = aggregate;
	}

	public URI getNextPageUri() {
		return uri.getNextPage();
	}

	public URI getPreviousPageUri() {
		return uri.getPreviousPage();
	}

	public Map<String, Integer> getAggregateTotals() {
		return aggregate.getTotals();
	}

	public Map<String, Integer> getAggregateFailureReasons() {
		return aggregate.getFailureReasons();
	}

	public Map<String, String> getAggregateKnownBugs() {
		return aggregate.getKnownBugs();
	}
}
