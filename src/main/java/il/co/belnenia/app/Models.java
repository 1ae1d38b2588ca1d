/*
 * Holds the station reading as nested classes that mirror the JSON's shape: a top object with jws,
 * which holds current conditions, state flags with significant-weather entries, and a list of
 * forecast hours. No field has a setter or a constructor that takes a value, so fields are only
 * filled reflectively, and anything absent stays null, or false for the primitive booleans.
 */
package il.co.belnenia.app;

import java.util.List;

/** The station's JSON reading; each JSON name follows its getter. */
public final class Models {

    public static final class Temperature {
        private JWS jws;

        public JWS getJws() { return jws; }

        public static final class JWS {
            private Current current;
            private States states;
            private List<ForecastHour> forecastHours;

            public Current getCurrent() { return current; }
            public States getStates() { return states; }
            public List<ForecastHour> getForecastHours() { return forecastHours; }

            public static final class Current {
                /**
                 * Kept as text: the tests send temp as 21.5 or 22.1 and time as 8:05:09, which the
                 * widget shows as 8:05.
                 */
                private String temp, time;
                /**
                 * Boxed, so an absent key gives null; callers of isIslight, like those of the two
                 * Integer flags in States, must check for null before unboxing.
                 */
                private Integer islight;
                private boolean issunrise, issunset, iswindy, isdusty;

                public String getTemp() { return temp; }
                public String getTime() { return time; }
                public Integer isIslight() { return islight; }
                public boolean isIssunrise() { return issunrise; }
                public boolean isIssunset() { return issunset; }
                public boolean isIswindy() { return iswindy; }
                public boolean isIsdusty() { return isdusty; }
            }

            public static final class States {
                private Integer issnowing, israining;
                private List<SigRunWalkweather> sigweather;

                public Integer isIssnowing() { return issnowing; }
                public Integer isIsraining() { return israining; }
                public List<SigRunWalkweather> getSigweather() { return sigweather; }
            }

            public static final class ForecastHour {
                private String icon, cloth;

                public String getIcon() { return icon; }
                public String getCloth() { return cloth; }
            }

            public static final class SigRunWalkweather {
                private String sigtitle0, sigtitle1, sigext0, sigext1;

                public String getSigtitle0() { return sigtitle0; }
                public String getSigtitle1() { return sigtitle1; }
                public String getSigext0() { return sigext0; }
                public String getSigext1() { return sigext1; }
            }
        }
    }
}
