/*
 * Names the constants shared by NetQuery code: message type codes with their field counts for
 * version 0 sensor ID queries and responses, and the field names passed to lookups such as
 * findField in EmeraldNetQuery.
 */
package cta.anonymizer.emerald;

public interface EmeraldNetQueryFields {

  static final String version_string = "$Id: EmeraldNetQueryFields.java,v 1.3 2007/11/07 21:09:53 asmith Exp $";

  /**
   * Each type code is paired with the number of fields its message carries, 11 for the query and
   * 10 for the response.
   */
  static final int NQSensorIDQueryV0 = 0x51736930;
  static final int NQSensorIDQueryV0NumFields = 11;
  static final int NQSensorIDResponseV0 = 0x52736930;
  static final int NQSensorIDResponseV0NumFields = 10;

  static final String NQF_archiver_release = "archiver_release";
  static final String NQF_archiver_version = "archiver_version";
  static final String NQF_author_id = "author_id";
  static final String NQF_coupon = "coupon";
  static final String NQF_motd = "motd";
  static final String NQF_observer_id = "observer_id";
  static final String NQF_observer_name = "observer_name";
  static final String NQF_package_name = "package_name";
  static final String NQF_package_notice = "package_notice";
  static final String NQF_package_release = "package_release";
  static final String NQF_package_version = "package_version";
  /**
   * The lookup string is the value, not the constant name, so NQF_upd_size finds the field
   * "upd_data_size".
   */
  static final String NQF_upd_size = "upd_data_size";
  static final String NQF_upd_type = "upd_data_type";
  static final String NQF_upd_data = "upd_data";
  static final String NQF_upd_segment = "segment";
  static final String NQF_upd_offset = "offset";
  static final String NQF_upd_content = "content";
  static final String NQF_upd_package_name = "upd_package_name";
  static final String NQF_upd_package_version = "upd_package_version";
  static final String NQF_want_coupon = "want_coupon";
  static final String NQF_want_motd = "want_motd";
  static final String NQF_want_updates = "want_updates";

}  // EmeraldNetQueryFields
