/*
 * Plain data holder: an outer record with a tag, a type and a nested business record, which holds
 * twenty-one string fields and one pile property bean wrapping a single entry of angle and
 * distance strings. Every value is set and read only through getters and setters, with no checks
 * or conversion, so each getter returns null until its setter runs. The nested classes are static,
 * so the tree can be built from the inside out and attached with the setters.
 */
package com.garvalio.fm.plugins.mapview;

public class ExtendDataBean {
    /**
     * The getter returns the same reference the setter stored, so changes made through that object
     * show here too.
     */
    private BusinessDataBean businessData;
    private String tag;
    /**
     * Separate from the business record's own type field; neither setter touches the other.
     */
    private String type;

    public BusinessDataBean getBusinessData() {
        return businessData;
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    /**
     * Stores the reference as given, null included, replacing any earlier record.
     */
    public void setBusinessData(BusinessDataBean businessData) {
        this.businessData = businessData;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Static nested, so it can be created without an ExtendDataBean instance and attached later
     * with setBusinessData.
     */
    public static class BusinessDataBean {
        /**
         * Held as text like the coordinates; nothing here parses or range-checks it, so callers
         * convert before any arithmetic.
         */
        private String altitude;
        private String app_id;
        private String attach_id;
        private String create_time;
        private String create_user;
        private String deleted_flag;
        /**
         * Kept as a raw string; nothing here parses any structure inside it.
         */
        private String extendata;
        private String guid;
        private String id;
        /**
         * Camel case while most fields use underscores; each accessor name follows its field's
         * spelling, so both styles appear among the getters.
         */
        private String ineffectiveTime;
        private String ins_id;
        /**
         * Latitude and longitude are separate strings, so a value such as "39.9" must be parsed by
         * the caller, and null or empty text reaches the caller unchanged.
         */
        private String latitude;
        private String longitude;
        private String name;
        /**
         * The only non-string field of this record; it is null until setPile_property runs, so
         * callers check it before reading the nested entry.
         */
        private PilePropertyBean pile_property;
        private String project_id;
        private String remark;
        private String sys_id;
        private String type;
        private String update_time;
        private String update_user;
        /**
         * A string, so any comparison of versions is textual: "10" sorts before "9".
         */
        private String version;

        public String getAltitude() {
            return altitude;
        }

        public String getApp_id() {
            return app_id;
        }

        public String getAttach_id() {
            return attach_id;
        }

        public String getCreate_time() {
            return create_time;
        }

        public String getCreate_user() {
            return create_user;
        }

        public String getDeleted_flag() {
            return deleted_flag;
        }

        public String getExtendata() {
            return extendata;
        }

        public String getGuid() {
            return guid;
        }

        public String getId() {
            return id;
        }

        public String getIneffectiveTime() {
            return ineffectiveTime;
        }

        public String getIns_id() {
            return ins_id;
        }

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public String getName() {
            return name;
        }

        public PilePropertyBean getPile_property() {
            return pile_property;
        }

        public String getProject_id() {
            return project_id;
        }

        public String getRemark() {
            return remark;
        }

        public String getSys_id() {
            return sys_id;
        }

        public String getType() {
            return type;
        }

        public String getUpdate_time() {
            return update_time;
        }

        public String getUpdate_user() {
            return update_user;
        }

        public String getVersion() {
            return version;
        }

        public void setAltitude(String altitude) {
            this.altitude = altitude;
        }

        public void setApp_id(String app_id) {
            this.app_id = app_id;
        }

        public void setAttach_id(String attach_id) {
            this.attach_id = attach_id;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public void setCreate_user(String create_user) {
            this.create_user = create_user;
        }

        public void setDeleted_flag(String deleted_flag) {
            this.deleted_flag = deleted_flag;
        }

        public void setExtendata(String extendata) {
            this.extendata = extendata;
        }

        public void setGuid(String guid) {
            this.guid = guid;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setIneffectiveTime(String ineffectiveTime) {
            this.ineffectiveTime = ineffectiveTime;
        }

        public void setIns_id(String ins_id) {
            this.ins_id = ins_id;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Like the other setters, stores the value with no validation, so an empty or null value
         * is kept as given.
         */
        public void setPile_property(PilePropertyBean pile_property) {
            this.pile_property = pile_property;
        }

        public void setProject_id(String project_id) {
            this.project_id = project_id;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setSys_id(String sys_id) {
            this.sys_id = sys_id;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUpdate_time(String update_time) {
            this.update_time = update_time;
        }

        public void setUpdate_user(String update_user) {
            this.update_user = update_user;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        /**
         * Has exactly one field, so a pile property holds at most one angle and distance entry.
         */
        public static class PilePropertyBean {
            // Field name matches the JSON key of the serialized data.
            private Dd2d222cb6a34d9e869b0226f985ae12Bean dd2d222cb6a34d9e869b0226f985ae12;

            public Dd2d222cb6a34d9e869b0226f985ae12Bean getDd2d222cb6a34d9e869b0226f985ae12() {
                return dd2d222cb6a34d9e869b0226f985ae12;
            }

            public void setDd2d222cb6a34d9e869b0226f985ae12(Dd2d222cb6a34d9e869b0226f985ae12Bean dd2d222cb6a34d9e869b0226f985ae12) {
                this.dd2d222cb6a34d9e869b0226f985ae12 = dd2d222cb6a34d9e869b0226f985ae12;
            }

            /**
             * Static nested, so it can be built and attached with the setter without a
             * PilePropertyBean instance.
             */
            public static class Dd2d222cb6a34d9e869b0226f985ae12Bean {
                /**
                 * Angle and both distances are strings; converting them, for example "12.5" to a
                 * double, and handling null or empty text is left to the caller.
                 */
                private String angle;
                private String countDistance;
                private String distance;

                public String getAngle() {
                    return angle;
                }

                public String getCountDistance() {
                    return countDistance;
                }

                public String getDistance() {
                    return distance;
                }

                public void setAngle(String angle) {
                    this.angle = angle;
                }

                public void setCountDistance(String countDistance) {
                    this.countDistance = countDistance;
                }

                /**
                 * Stores the value as given, with no check that it is numeric.
                 */
                public void setDistance(String distance) {
                    this.distance = distance;
                }
            }
        }
    }
}
