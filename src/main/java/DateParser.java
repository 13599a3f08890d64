import java.util.Calendar;
import java.util.TimeZone;

public final class DateParser implements Runnable {
    private StreamLoader monitor;
    private boolean stopped;
    private static final String[] dateTokens = 
    	{"am", "pm", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "january", "february", "march", "april", "may", "june", "july", 
    		"august", "september", "october", "november", "december", "gmt", "ut", "utc", "est", "edt", "cst", "cdt", "mst", "mdt", "pst", "pdt"};
    private static final int[] tokenValues = {14, 1, 0, 0, 0, 0, 0, 0, 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 10000, 10000, 10000, 10300, 10240, 10360, 10300, 10420, 10360, 10480, 10420};

    public DateParser(StreamLoader monitor) {
        this.monitor = monitor;
    }

    public static long parseDate(String input) {
        if (input == null) {
            return -1;
        }
        if (input.equals("0") || input.equals("-1")) {
            return 0;
        }
        int year = -1;
        byte month = -1;
        byte day = -1;
        int hour = -1;
        byte minute = -1;
        byte second = -1;
        int zoneOffset = -1;
        int length = input.length();
        int pos = 0;
        char prevChar = '\u0000';
        parse:
        while (pos < length) {
            char ch = input.charAt(pos);
            pos++;
            if (ch <= ' ' || ch == ',') continue;
            if (ch == '(') {
                // skip a (possibly nested) comment
                int depth = 1;
                while (pos < length) {
                    char ch1 = input.charAt(pos);
                    pos++;
                    if (ch1 == '(') {
                        depth++;
                        continue;
                    }
                    if (ch1 == ')') {
                        if (--depth <= 0) {
                            break;
                        }
                    }
                }
                continue;
            }
            if ('0' <= ch && ch <= '9') {
                int value = ch - 48;
                while (pos < length && '0' <= (ch = input.charAt(pos)) && ch <= '9') {
                    value = value * 10 + ch - 48;
                    pos++;
                }
                if (prevChar != '+' && (prevChar != '-' || year < 0)) {
                    if (value >= 70) {
                        if (year >= 0 || ch > ' ' && ch != ',' && ch != '/' && pos < length) {
                            break parse;
                        }
                        if (value >= 100) {
                            year = value;
                        } else {
                            year = value + 1900;
                        }
                    } else if (ch == ':') {
                        if (hour < 0) {
                            hour = (byte)value;
                        } else {
                            if (minute >= 0) break parse;
                            minute = (byte)value;
                        }
                    } else if (ch == '/') {
                        if (month < 0) {
                            month = (byte)(value - 1);
                        } else {
                            if (day >= 0) break parse;
                            day = (byte)value;
                        }
                    } else if (pos < length && ch != ',' && ch > ' ' && ch != '-') {
                        break parse;
                    } else if (hour >= 0 && minute < 0) {
                        minute = (byte)value;
                    } else if (minute >= 0 && second < 0) {
                        second = (byte)value;
                    } else {
                        if (day >= 0) break parse;
                        day = (byte)value;
                    }
                } else {
                    // numeric zone offset such as +0100 or -5
                    int offsetMinutes;
                    if (value < 24) {
                        offsetMinutes = value * 60;
                    } else {
                        offsetMinutes = value % 100 + value / 100 * 60;
                    }
                    if (prevChar == '+') {
                        offsetMinutes = -offsetMinutes;
                    }
                    if (zoneOffset == 0 || zoneOffset == -1) {
                        zoneOffset = offsetMinutes;
                    } else {
                        break parse;
                    }
                }
                prevChar = '\u0000';
                continue;
            }
            if (ch == '/' || ch == ':' || ch == '+' || ch == '-') {
                prevChar = ch;
                continue;
            }
            int start = pos - 1;
            while (pos < length) {
                char ch1 = input.charAt(pos);
                if (('A' <= ch1 && ch1 <= 'Z') || ('a' <= ch1 && ch1 <= 'z')) {
                    pos++;
                } else {
                    break;
                }
            }
            if (pos <= start + 1) {
                break;
            }
            int index = dateTokens.length;
            while (--index >= 0) {
                if (!dateTokens[index].regionMatches(true, 0, input, start, pos - start)) continue;
                int tokenValue;
                if ((tokenValue = tokenValues[index]) != 0) {
                    if (tokenValue == 1) {
                        if (hour > 12 || hour < 1) {
                            break parse;
                        }
                        if (hour < 12) hour += 12;
                    } else if (tokenValue == 14) {
                        if (hour > 12 || hour < 1) {
                            break parse;
                        }
                        if (hour == 12) hour = 0;
                    } else if (tokenValue <= 13) {
                        if (month >= 0) {
                            break parse;
                        }
                        month = (byte)(tokenValue - 2);
                    } else {
                        zoneOffset = tokenValue - 10000;
                    }
                }
                break;
            }
            if (index < 0) {
                break;
            }
            prevChar = '\u0000';
        }
        if (year < 1583 || month < 0 || day < 0) {
            return -1;
        }
        if (second < 0) {
            second = 0;
        }
        if (minute < 0) {
			minute = 0;
		}
        if (hour < 0) {
			hour = 0;
		}
        int offset = zoneOffset == -1 ? 0 : -zoneOffset * 60 * 1000;
        Calendar calendar;
        (calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))).set(1, year);
        calendar.set(2, month);
        calendar.set(5, day);
        calendar.set(11, hour);
        calendar.set(12, minute);
        calendar.set(13, second);
        calendar.set(14, 0);
        return calendar.getTime().getTime() - offset;
    }

    public final void run() {
        long timeout = AppConfig.getConnectTimeoutMillis();
        long start;
        long deadline = (start = System.currentTimeMillis()) + timeout;
        while (!stopped && !monitor.hasStream()) {
            if (monitor.hasResult()) {
				return;
			}

            if (System.currentTimeMillis() >= deadline) {
                monitor.finish();
                return;
            }

            try {
                Thread.sleep(100L);
            } catch (Exception e) {
                AppBase.logError(5301, e);
                break;
            }
        }
    }
}
