package com.syvador.util;

import android.content.Context;

import com.syvador.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

	private static final String TAG = DateUtil.class.getName();

	/**
	 * Converte data e ora dal fuso del server a quello locale
	 * 
	 * @param date
	 * @param datePattern
	 * @param hour
	 * @param hourPattern
	 * @return
	 */
	public static String[] getDataFromServerTimezone(String date, String datePattern, String hour, String hourPattern) {
		String[] result = new String[2];
		if (date != null) {
			if (hour != null) {
				String dateString = date + " " + hour;
				String patternUsed = datePattern + " " + hourPattern;
				String dateParsed = getDataFromServerTimezone(dateString, patternUsed);
				result[0] = modifyPattern(dateParsed, patternUsed, datePattern);
				result[1] = modifyPattern(dateParsed, patternUsed, hourPattern);
			} else {
				result[0] = getDataFromServerTimezone(date, datePattern);
			}
		} else if (hour != null) {
			result[1] = getDataFromServerTimezone(hour, hourPattern);
		}
		return result;
	}

	/**
	 * Converte la data dal fuso del server a quello locale
	 * 
	 * @param dateString
	 * @param pattern
	 * @return
	 */
	public static String getDataFromServerTimezone(String dateString, String pattern) {
		String s = "";
		try {
			LogUtil.i(TAG, "date input: " + dateString);
			SimpleDateFormat formatter = new SimpleDateFormat(pattern, Constants.SERVER_LOCALE);
			formatter.setTimeZone(TimeZone.getTimeZone(Constants.SERVER_TIMEZONE));
			Date value = formatter.parse(dateString);
			SimpleDateFormat dateFormatter = new SimpleDateFormat(pattern, Locale.getDefault());
			dateFormatter.setTimeZone(TimeZone.getDefault());
			s = dateFormatter.format(value);
			LogUtil.i(TAG, "date output: " + s);
		} catch (ParseException e) {
			LogUtil.e(TAG, e.getMessage(), e);
			return dateString;
		}
		return s;
	}

	/**
	 * Restituisce la data corrente (formato dd/MM/yyyy)
	 * 
	 * @return
	 */
	public static String getCurrentDate() {

		String date_pattern = "dd/MM/yyyy";
		// Recupera la data corrente
		SimpleDateFormat format = new SimpleDateFormat(date_pattern, Locale.getDefault());
		Calendar dateSelected = Calendar.getInstance();
		return format.format(dateSelected.getTime());
	}

	/**
	 * Restituisce la data corrente secondo il pattern dato
	 * 
	 * @param date_pattern
	 * @return
	 */
	public static String getCurrentDate(String date_pattern) {
		// Recupera la data corrente
		SimpleDateFormat format = new SimpleDateFormat(date_pattern, Locale.getDefault());
		Calendar dateSelected = Calendar.getInstance();
		return format.format(dateSelected.getTime());
	}

	/**
	 * Converte una stinga in un oggetto calendar con pattern dd/MM/yyyy
	 * 
	 * @param date
	 * @return
	 */
	public static Calendar convertDate(String date) {
		String date_pattern = "dd/MM/yyyy";
		return convertDate(date, date_pattern);
	}

	/**
	 * Converte una data secondo un pattern dato
	 * 
	 * @param date
	 * @param patternFrom
	 * @return
	 */
	public static Calendar convertDate(String date, String patternFrom) {
		// Recupera la data e la formatta come richiesto
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat(patternFrom, Locale.getDefault());
		try {
			cal.setTime(format.parse(date));
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
		}
		return cal;
	}

	/**
	 * Formatta dei millisecondi secondo un pattern dato
	 * 
	 * @param milliseconds
	 * @param patternFrom
	 * @return
	 */
	public static String convertMilliseconds(long milliseconds, String patternFrom) {
		// Recupera la data e la formatta come richiesto
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat(patternFrom, Locale.getDefault());
		String result = "N.A.";
		try {
			cal.setTimeInMillis(milliseconds);
			result = format.format(cal.getTime());
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Modifica una data da un pattern all'altro
	 * 
	 * @param date
	 * @param patternFrom
	 * @param patternTo
	 * @return
	 */
	public static String modifyPattern(String date, String patternFrom, String patternTo) {
		// Recupera la data e la formatta come richiesto
		Calendar dateSelected = convertDate(date, patternFrom);
		// Modifica pattern e ritorna valore calendar
		SimpleDateFormat format = new SimpleDateFormat(patternTo, Locale.getDefault());
		return format.format(dateSelected.getTime());
	}

	/**
	 * Formatta la data ora in ingresso secondo il formato previsto per i post.
	 * 
	 * @param context
	 * @param data
	 * @param ora
	 * @return
	 */
	public static String getDateFormattedForPost(Context context, String data, String ora) {
		return getDateFormatted(context, data, ora, false, false, false);
	}

	/**
	 * Formatta la data ora in ingresso secondo il formato previsto per le conversazioni.
	 * 
	 * @param context
	 * @param data
	 * @param ora
	 * @return
	 */
	public static String getDateFormattedForConversations(Context context, String data, String ora) {
		return getDateFormatted(context, data, ora, true, false, false);
	}

	/**
	 * Formatta la data ora in ingresso secondo il formato previsto per i messaggi.
	 * 
	 * @param context
	 * @param data
	 * @param ora
	 * @return
	 */
	public static String getDateFormattedForMessages(Context context, String data, String ora) {
		return getDateFormatted(context, data, ora, true, true, false);
	}

	/**
	 * Formatta la data ora in ingresso secondo il formato previsto per l'indicazione di visualizzazione.
	 * 
	 * @param context
	 * @param data
	 * @param ora
	 * @return
	 */
	public static String getDateFormattedForSeen(Context context, String data, String ora) {
		return getDateFormatted(context, data, ora, false, false, true);
	}

	/**
	 * Formatta la data ora in ingresso secondo il contesto indicato dai flag.
	 * 
	 * @param context
	 * @param data
	 * @param ora
	 * @return
	 */
	private static String getDateFormatted(	Context context, String data, String ora, 
											boolean forConversation, boolean forMessage, boolean forSeen) {
		
		String valueToSet = "";
		
		try {
			String date_at	= context.getString(R.string.date_at);
			String today 	= context.getString(R.string.date_today);
			String yesterday= context.getString(R.string.date_yesterday);
	
			int minute = -1;
			int hour = -1;
			String hourMinute = "";
			
			if ((ora != null) && (!ora.trim().equals(""))&& (!ora.trim().equals("null"))) {
				int post_minute	= Integer.parseInt(modifyPattern(ora, "HH:mm:ss", "mm"));
				int post_hour	= Integer.parseInt(modifyPattern(ora, "HH:mm:ss", "HH"));
				
				int this_hour = Integer.parseInt(DateUtil.getCurrentDate("HH"));
				int this_minute = Integer.parseInt(DateUtil.getCurrentDate("mm"));
				
				if (post_hour == this_hour) {
					minute = this_minute - post_minute;
				} else if (this_hour - post_hour <= Constants.HOUR_VISIBLE_FOR_POST) {
					hour = this_hour - post_hour;
					if (hour == 1) {
						int minuteTmp = this_minute - post_minute;
						// Meno di un'ora effettiva: si mostrano i minuti
						if (minuteTmp < 0) {
							hour = 0;
							minute = minuteTmp + 60;
						}
					}
				}
				
				hourMinute = modifyPattern(ora, "HH:mm:ss", "HH:mm");
				
			}

			if ((data != null) && (!data.trim().equals("")) && (!data.trim().equals("null"))) {
				if (data.equalsIgnoreCase(DateUtil.getCurrentDate())) {
					
					if(!forConversation) {
						
						if(!forSeen) {
						
							if (minute != -1) {
								String min_ago = "";
								if (minute == 0) // Adesso
									min_ago = context.getString(R.string.now);
								else if (minute == 1) // Un minuto fa
									min_ago = minute + " " + context.getString(R.string.minute_ago);
								else
									min_ago = minute + " " + context.getString(R.string.minutes_ago);
		
								valueToSet = min_ago;
								
							} else if (hour > 0) {
								String min_ago = "";
								if (hour == 1)
									min_ago = hour + " " + context.getString(R.string.hour_ago);
								else
									min_ago = hour + " " + context.getString(R.string.hours_ago);
		
								valueToSet = min_ago;
								
							} else {
								valueToSet = today + ", " + date_at + " " + hourMinute;
							}
							
						} else {
							valueToSet = date_at + " " + hourMinute;
						}
						
					} else {
						if(!forMessage) {
							valueToSet = hourMinute;
						} else {
							valueToSet = today;
						}
					}
				} else {
	
					int post_year	= Integer.parseInt(modifyPattern(data, "dd/MM/yyyy", "yyyy"));
					int this_year = Integer.parseInt(DateUtil.getCurrentDate("yyyy"));
	
					if (post_year == this_year) {
	
						int diff = (int) ((Calendar.getInstance().getTimeInMillis() - DateUtil.convertDate(data).getTimeInMillis()) / (24 * 60 * 60 * 1000));
	
						if (diff == 1) {
							if(!forConversation)
								valueToSet = yesterday + ", " + date_at + " " + hourMinute;
							else
								valueToSet = yesterday;
						} else {
							valueToSet = modifyPattern(data, "dd/MM/yyyy", "dd MMMMMMMMM");
							
							if(forSeen) {
								valueToSet = context.getString(R.string.on) + " " + valueToSet 
										   + ", " + date_at + " " + hourMinute;;
							}
								
						}
					} else {
						valueToSet = modifyPattern(data, "dd/MM/yyyy", "dd MMM yyyy");
						
						if(forSeen) {
							valueToSet = context.getString(R.string.on) + " " + valueToSet 
									   + ", " + date_at + " " + hourMinute;;
						}
					}
				}
			}
			
		} catch (Exception e) {
			valueToSet = "";
		}

		return valueToSet;
	}

}
