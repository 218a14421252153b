/*
 * Parses a whole session description by matching fourteen component rules in a fixed order against
 * one ParserContext. It returns a node whose children are the matched components, or null. A
 * required component that fails stops the chain. Five optional ones (information, uri, connection,
 * zone adjustments, key) are tried and skipped when absent. On any failure the index is reset to
 * where the description began, and the partial matches are dropped.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$session_description extends Rule {
	private Rule$session_description(String text, ArrayList<Rule> children) {
		super(text, children);
	}
		
	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	
	/*       session-description =  proto-version
	 *                              origin-field
	 *                              session-name-field
	 *                              [information-field]
	 *                              [uri-field]
	 *                              email-fields
	 *                              phone-fields
	 *                              [connection-field]
	 *                              bandwidth-fields
	 *                              time-fields
	 *                              [zone-adjustments]
	 *                              [key-field]
	 *                              attribute-fields
	 *                              media-descriptions
	 */

	public static Rule$session_description parse(ParserContext context) {
		/* Rule start*/
		context.push("session-description");
		// startIndex serves both as the rollback point after a failed match and as the start of
		// the substring stored as the node's text.
		int startIndex = context.index;
		
		//Parse on
		boolean result = true;
		//Get matched children
		ArrayList<Rule> matched = new ArrayList<>();
		// matched gathers components as they succeed and is copied into children only once the
		// whole sequence has matched, so a late failure leaves children empty.
		ArrayList<Rule> children = new ArrayList<>();

		/* proto-version */
		Rule$proto_version rule$proto_version = Rule$proto_version.parse(context);
		// Each required component sets result from a null check, and every later step sits inside
		// an if on result, so the first failure skips all remaining components.
		result = rule$proto_version!=null;
		if (result)
			matched.add(rule$proto_version);

		if (result) {

			/* origin-field */
			Rule$origin_field rule$origin_field = Rule$origin_field.parse(context);
			result = rule$origin_field!=null;
			if (result)
				matched.add(rule$origin_field);

			if (result) {

				/* session-name-field */
				Rule$session_name_field rule$session_name_field = Rule$session_name_field.parse(context);
				result = rule$session_name_field!=null;
				if (result)
					matched.add(rule$session_name_field);

				if (result) {

					/* [information-field] */
					Rule$information_field rule$information_field = Rule$information_field.parse(context);
					// An absent optional field adds no child and result is forced back to true.
					// The next component then starts at the same index, which relies on a failed
					// child parse leaving context.index where it was, as the parse methods here do
					// by resetting to their own start.
					if (rule$information_field!=null)
						matched.add(rule$information_field);
					/* Optional, always succeeds */
					result = true;

					if (result) {

						/* [uri-field] */
						Rule$uri_field rule$uri_field = Rule$uri_field.parse(context);
						if (rule$uri_field!=null)
							matched.add(rule$uri_field);
						result = true;

						if (result) {

							/* email-fields */
							Rule$email_fields rule$email_fields = Rule$email_fields.parse(context);
							// email-fields and phone-fields are both required: a null from either
							// one fails the whole description even though the earlier lines
							// matched.
							result = rule$email_fields!=null;
							if (result)
								matched.add(rule$email_fields);

							if (result) {

								/* phone-fields */
								Rule$phone_fields rule$phone_fields = Rule$phone_fields.parse(context);
								result = rule$phone_fields!=null;
								if (result)
									matched.add(rule$phone_fields);

								if (result) {

									/* [connection-field] */
									Rule$connection_field rule$connection_field = Rule$connection_field.parse(context);
									if (rule$connection_field!=null)
										matched.add(rule$connection_field);
									result = true;

									if (result) {

										/* bandwidth-fields */
										Rule$bandwidth_fields rule$bandwidth_fields = Rule$bandwidth_fields.parse(context);
										result = rule$bandwidth_fields!=null;
										if (result)
											matched.add(rule$bandwidth_fields);

										if (result) {

											/* time-fields */
											Rule$time_fields rule$time_fields = Rule$time_fields.parse(context);
											result = rule$time_fields!=null;
											if (result)
												matched.add(rule$time_fields);

											if (result) {

												/* [zone-adjustments] */
												Rule$zone_adjustments rule$zone_adjustments = Rule$zone_adjustments.parse(context);
												if (rule$zone_adjustments!=null)
													matched.add(rule$zone_adjustments);
												result = true;

												if (result) {

													/* [key-field] */
													Rule$key_field rule$key_field = Rule$key_field.parse(context);
													if (rule$key_field!=null)
														matched.add(rule$key_field);
													result = true;

													if (result) {

														/* attribute-fields */
														Rule$attribute_fields rule$attribute_fields = Rule$attribute_fields.parse(context);
														result = rule$attribute_fields!=null;
														if (result)
															matched.add(rule$attribute_fields);

														if (result) {

															/* media-descriptions */
															Rule$media_descriptions rule$media_descriptions = Rule$media_descriptions.parse(context);
															// media-descriptions is the final component; if it
															// returns null after everything else matched, the
															// whole description still fails and all consumed
															// input is undone below.
															result = rule$media_descriptions!=null;
															if (result)
																matched.add(rule$media_descriptions);

														}
													}
												}	
											}	
										}	
									}	
								}
							}	
						}	
					}	
				}	
			}	
		}
		/* Add matched rules */
		if (result) {
			children.addAll(matched);
		} else {
			// Example: with the version, origin and session name lines present but email-fields
			// returning null, result is false, the index returns to startIndex and null is
			// returned.
			context.index = startIndex;
		}
		
		Rule$session_description rule = result	? new Rule$session_description(context.text.substring(startIndex, context.index), children) : null;
		/* Rule end*/
		context.pop("session-description",result);
		return rule;
	}
}
