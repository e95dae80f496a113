package com.dalsatro.n6platform.server.core.content;

/**
 * Callers read the value string, not the constant name, so renaming a constant keeps its value,
 * but changing a string changes what callers receive.
 */
public enum Format {
	RAW_HTML ("RawHtml"),

	STRUCTURED_INFO ("StructuredInfo"), // renders a button with "details" caption that opens a window with complex message details
	DURATION ("Duration"), // renders long as human readable friendly duration ("20 days 50m")
	SIZE ("Size"), //Converts value to BinaryUnit/SI definition like eg. 100 MB
	STACK_TRACE ("StackTrace"), // renders a button with "stack trace" caption that opens a window with complex message details

	DUAL_STATE ("DualState"),

	JIRA ("Jira"),
	CONFLUENCE ("Confluence"),
	CENTREON ("Centreon"),

	CI_CD ("CiCd"),
	GITLAB_BUILD ("GitLabBuild"),

	RAISE_JIRA ("RaiseJira"), //button to raise a jira issue

	XML("Xml"),
	JSON("Json"),
	JSON_FRAGMENT("JsonFragment"), //structured info member that displays itself in additional container in popup window

	/**
	 * ContentUtils.filterPassword masks by key name, independently of this constant.
	 */
	PASSWORD("Password"),

	REMOTE_HOST("RemoteHost"),

	/**
	 * The only constant whose value is null; getValue callers must handle it.
	 */
	DEFAULT_FORMAT (null),

	HYPER_LINK("HyperLink"),
	INTERNAL_LINK("InternalLink"),
	EXTERNAL_LINK("ExternalLink"),
	IMAGED_TEXT ("ImagedText"),
	PERCENTAGE_BAR ("PercentageBar"),
	NUMBER_BYTES ("NumberBytes"),
	CSS_TEXT ("CssText"),
	ICON ("Icon"),
	RAW_NUMBER ("RawNumber"),
	ENVIRONMENT("Environment");

	private final String value;

	Format(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
