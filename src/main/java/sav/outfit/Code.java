package sav.outfit;

/**
 * Code - вспомогательный класс транслитерации кириллицы латиницей.
 */

public class Code
		{

		// Таблица транслитерации: индекс соответствует букве кириллицы А-Я (а-я) по порядку.
		static String[] en;

		
		static 
				{
				en = new String[]
						{"", "", "", "", "", "", "", "", "", "", "",
							"", "", "", "", "", "", "", "", "", "",
							"", "", unscramble(""), unscramble(""), unscramble(""),
							"", "", "", "", unscramble(""), unscramble("")};
				}

		
	// Перекодировка кириллицы в латиницу.
				/**
				 * Метод замены букв кириллицы в переданной строке латиницей по таблице en;
				 * ё заменяется на e, пробел - на подчеркивание.
				 * @param f Модифицируемая строка.
				 */
				public static String rus2eng ( String f)
						{
						char[] mas = f.toCharArray ();
	
						StringBuffer mf = new StringBuffer ();
	
						for ( int i = 0; i < mas.length; i++ )
								{
								if ( mas[i] >= 'а' && mas[i] <= 'я' ) 
										{
										mf.append (en[mas[i] - 1072]);
										continue;       
										}
								if ( mas[i] >= 'А' && mas[i] <= 'Я' ) 
										{
										mf.append (en[mas[i] - 1040]);
										continue;       
										}
								if ( mas[i] == 'ё' || mas[i] == 'Ё' ) 
										{
										mf.append ('e');
										continue;     
										}
								if ( mas[i] == ' ' ) 
										{
										mf.append ( '_' );
										continue;     
										}
								mf.append ( mas[i]  );
								}
			
						return mf.toString();     
						}

	// Раскодирование скрытых строк таблицы.
				private static String unscramble ( String instr )
						{
						char[]  chars;
	
						for ( int i_st = 0, len = ( chars = instr.toCharArray() ).length; i_st < len; i_st++ )
								{
								int key;
								switch ( i_st % 5 )
										{
										case 0:
												key = 50;
												break;
										case 1:
												key = 96;
												break;
										case 2:
												key = 28;
												break;
										case 3:
												key = 97;
												break;
										default:
												key = 69;
												break;
										}
								chars[i_st] = ( char )( chars[i_st] ^ key );
								}
	
						return new String( chars );
						}

		}
