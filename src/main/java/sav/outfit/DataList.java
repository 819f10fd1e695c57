package sav.outfit;

/**
 * Класс DataList - двунаправленный список данных без предварительного
 * указания размера, с запоминанием текущего элемента и перемещением
 * вперед и назад. К каждому элементу присоединяется тип в виде цепи Chain.
 */

public class DataList
		{

		/**
		 * Ссылка на первый элемент списка.
		 */
		DataNode first;

		/**
		 * Ссылка на последний элемент списка.
		 */
		DataNode last;

		/**
		 * Ссылка на текущий элемент списка.
		 */
		DataNode current;

		/**
		 * Признак начального состояния: следующий getNext() встанет на первый элемент.
		 */
		boolean initiate;
	

		/**
		 * Общий тип списка.
		 */
		public int commonType;


		/**
		 * Размер списка.
		 */
		int size;

		
		/**
		 * Статический служебный флаг.
		 */
		public static boolean ready;


		public DataList ( )
				{
				}


		/**
		 * Метод перевода списка в начальное состояние перед обходом через getNext().
		 */
		public void init ( )
				{
				initiate = true;
				current = null;
				}
	  
	
	/// Функции добавления в список
	
		
		public DataList add ( Object _dataValue )
				{
				return add ( 0, _dataValue );
				}

		
		public DataList add ( int _code, Object _dataValue )
				{
				DataNode node = new DataNode ( this, _code, _dataValue );
		
				if ( last == null )
						{
						first = node;
						if ( Fielder.skipFlag )
								{
								node.parent = last;
								last.child = node;
								}
					
						}
					else
						{
						node.parent = last;
						last.child = node;
						}
		
				last = node;
				size++;
				return this;
				}

		
		public DataList add ( Chain _type, Object _dataValue )
				{
				DataNode node = new DataNode ( this, _type, _dataValue );
		
				if ( last == null ) 
						{
						first = node;
						if ( Fielder.skipFlag )
								{
								node.parent = last;
								last.child = node;
								}
						}
					else
						{
						node.parent = last;
						last.child = node;
						}
		
				last = node;
				size++;
				return this;
				}
	
	
	/// Функции добавления (вставки) в список. 

		
		// Вставка ведется перед текущим элементом. 
		// При пустом current вставка идет в начало списка. 
		
		public DataList insert ( Object _dataValue )
				{
				return insert ( 0, _dataValue );
				}
	
	
		public DataList insert ( int _code, Object _dataValue )
				{
				DataNode node = new DataNode ( this, _code, _dataValue );
		
				if ( current == null )
						{
						node.child = first;
						if ( first != null )
								first.parent = node;
						first = node;
						if ( last == null )
								last = node;
						size++;
						return this;
						}

				if ( current == first )
						{
						first = node;
						if ( Fielder.skipFlag )
								{
								node.parent = current.parent;
								node.parent.child = node;
								}
						}
					else
						{
						node.parent = current.parent;
						node.parent.child = node;
						}
		
				node.child = current;
				current.parent = node;
		
				size++;
				return this;
				}
		
		
		public DataList insert ( Chain _type, Object _dataValue )
				{
				DataNode node = new DataNode ( this, _type, _dataValue );
		
				if ( current == null )
						{
						node.child = first;
						if ( first != null )
								first.parent = node;
						first = node;
						if ( last == null )
								last = node;
						size++;
						return this;
						}

				if ( current == first )
						{
						first = node;
						if ( Fielder.skipFlag )
								{
								node.parent = current.parent;
								node.parent.child = node;
								}
						}
					else
						{
						node.parent = current.parent;
						node.parent.child = node;
						}
		
				node.child = current;
				current.parent = node;
		
				size++;
				return this;
				}
	
	
	/// Перезаписи и модификации в позиции

		
	  /**
		 * Метод перезаписи значения данных в текущей позиции.
		 */
		public DataList update ( Object _dataValue )
				{
				if ( current != null )
						current.value = _dataValue;
		
				return this;
				}

		
	  /**
		 * Метод перезаписи значения данных вместе с назначением
		 * нового типа этих данных. <br>
		 * Параметр _code - числовое значение типа.
		 */
		public DataList update ( int _code, Object _dataValue )
				{
				if ( current != null )
						{
						current.value = _dataValue;
						current.chain = new Chain ( _code );
						}
				return this;
				}

		
	  /**
		 * Метод перезаписи значения данных с назначением
		 * нового типа этих данных. <br>
		 * Параметр _type - Chain - тип.
		 */
		public DataList update ( Chain _type, Object _dataValue )
				{
				if ( current != null )
						{
						current.value = _dataValue;
						current.chain = _type;
						}
				return this;
				}
	
	
	/// Функции удаления из списка

		
		/**
		 * Метод удаления текущего элемента. Позиционируется на предыдущий, 
		 * а если удаляется первый элемент, то список переходит в начальное
		 * состояние.
		 */
		public DataList remove ( )
				{
	    boolean skipFlag = Fielder.skipFlag;
			if ( current == null )
					return this;
	
			if ( first == last )
					{
					first = null;
					current = null;
					last = null;
					if ( ! skipFlag )
							{
							size--;
							return this;
							}
					}
			if ( current == first )
					{
					first = current.child;
					if ( first != null )
							first.parent = null;
					current = null;
					initiate = true;
					if ( ! skipFlag )
							{
							size--;
							return this;
							}
					}
			if ( current == last )
					{
					last = current.parent;
					last.child = null;
					current = last;
					if ( skipFlag )
							{
							current.parent.child = current.child;
							current.child.parent = current.parent;
							current = current.parent;
							}
					}
				else
					{
					current.parent.child = current.child;
					current.child.parent = current.parent;
					current = current.parent;
					}
			size--;
			return this;
			} 
	
	
	/// Сервисные методы 
	
	
	  /**
		* Проверка наличия следующего элемента после текущего, а в начальном 
		* состоянии - наличия первого элемента.
		*/
		public boolean hasNext ( )
				{
				if ( current != null && current.child != null || initiate && first != null )
						return true;
			
				return false;
				}
		 

	  /**
		* Проверка наличия элемента перед текущим.
		*/
		public boolean hasBack ( )
				{
				if ( current != null && current.parent != null )
						return true;
		
				return false;
				}

		
	  /**
		 * Проверка наличия текущей позиции DataList.
		 */
		public boolean hasCurrent ( )
				{
				if ( current != null )
						return true;
			
				return false;
				}
	
	
	/// Сервисные методы навигации 
		
	  
		/**
		 * Метод получения первого элемента списка. Текущим становится 
		 * первый элемент.
		 */
		public Object getFirst ( )
				{
				initiate = false;
				current = first;

				if ( current == null )
						return null;

				return current.value;
				}

	
	  /**
		 * Метод получения последнего элемента списка. Текущим становится 
		 * последний элемент.
		 */
		public Object getLast ( )
				{
				initiate = false;
				current = last;
				if ( current == null )
						return null;
		
				return current.value;
				}

	
		/**
		 * Метод перехода на следующий элемент и получения его значения. 
		 * В начальном состоянии метод переходит на первый элемент.
		 */
		public Object getNext ( )
				{
			  boolean skipFlag = Fielder.skipFlag;
				if ( current != null ) 
						{
						current = current.child;
						if ( ! skipFlag )
								{
								return ( current == null ) ? null : current.value;
								}
				  	}
				 if ( initiate )
						 {
						 current = first;
						 initiate = false;
						 }
					
			  return ( current == null ) ? null : current.value;
			  }
	
	
		/**
		 * Метод возврата назад и получения предыдущего значения.
		 * При выходе за начало список переходит в начальное состояние.
		 */
		public Object getBack ( )
				{
				if ( current != null )
						{
						current = current.parent;
				
				  	if ( current == null )
									{
				    			initiate = true;
									if ( ! Fielder.skipFlag )
											return null;
									}
				  	return current.value;
						}
		
				return null;
				}

	
	  /**
		 * Метод получения текущего значения без перемещений.
		 */
		public Object getCurrent ( )
				{
				return ( current == null ) ? null : current.value;
				}

	
	/// Групповые методы 
	
	
		/**
		 * Метод обновления значений и типов этого списка значениями и типами
		 * переданного списка, начиная с текущих позиций обоих списков.<br> 
		 * Обновление идет до конца того или другого списка.
		 */
		public DataList update ( DataList _call )
				{
			  boolean skipFlag = Fielder.skipFlag;
				while ( hasCurrent ( ) )
						{
		  		  if ( skipFlag )
									return _call;
		  		  if ( ! _call.hasCurrent ( ) )
									break;

							update ( _call.getTypes ( ), _call.getCurrent ( ) );

							getNext ( );
							_call.getNext ( );
							}
					
				return this;
				}
	
	
		/**
		 * Метод вставки элементов переданного списка, от его текущей позиции
		 * до конца, перед текущим элементом этого списка.
		 * @param _call Вставляемый список.
		 */
		public DataList insert ( DataList _call )
				{
				if ( ! _call.hasCurrent ( ) )
						return this;
		
				Object _value;

				while ( true )
						{
						if ( ! _call.hasCurrent ( ) ) 
								{
								_value = this;
						    if ( ! Fielder.skipFlag ) 
										return this;
								}
							else
								_value = _call.getCurrent ( );

						insert ( _call.getTypes ( ), _value );
						_call.getNext ( );
						}
				}
	
	
		/**
		 * Метод добавления элементов переданного списка, от его текущей позиции
		 * до конца, в конец этого списка.
		 * @param _call Добавляемый список.
		 */
		public DataList addList ( DataList _call )
				{
				Object _value;
				
				while ( true )
						{
						if ( ! _call.hasCurrent ( ) ) 
								{
								_value = this;
							 	if ( ! Fielder.skipFlag ) 
										return this;
								}
				 		else
								_value = _call.getCurrent ( );
		
						add ( _call.getTypes ( ), _value );
						_call.getNext ( );
						}
				}
				
	
	/// Методы удаления групп элементов
	
		
		/**
		 * Метод удаления всех элементов списка. Current обнуляется.
		 */
		public DataList removeAll ( )
				{
				first = null;
				last = null;
				current = null;
				size = 0;
				return this;
				}

	  
	  /**
		 * Метод удаления элементов списка, следующих за current,
		 * а в начальном состоянии - всех элементов.
		 */
		public DataList removeNextAll ( )
				{
				if ( initiate ) 
						{
						first = null;
						last = null;
						size = 0;
						return this;
						}
				if ( current == null )
						return this;

				size -= sizeNext ( );
				current.child = null;
				last = current;
				return this;
				}
	  

		/**
		 * Метод удаления элементов списка перед current. Current становится
		 * первым элементом.
		 */
		public DataList removeBackAll ( )
				{
				if ( current == null )
						return this;

				size -= sizeBack ( );
				current.parent = null;
				first = current;
				return this;
				}

				
	/// Методы проверки наполнения
	
	
		/**
		 * Метод проверки на пустоту.
		 */
		public boolean isEmpty ( )
				{
				return first == null;
				}
	  	
	  
	  /**
		 * Метод проверки - "есть хоть один" (отрицание (!) isEmpty).
		 */
		public boolean has ( )
				{
				return ( ! isEmpty ( ) );
				}
	
	
		/**
		 * Метод проверки - всего один элемент.
		 */
		public boolean hasOne ( )
				{
				if ( first == null )
						return false;
			
				return first == last;
				}
	  	
	
	/// Методы копирования
		
	  
		/**
		 * Метод создания копии списка, включая начальное состояние, текущую
		 * позицию и копии type-цепей.
		 */
		public Object clone ( )
				{
			 	boolean skipFlag = Fielder.skipFlag;

				DataList rez = new DataList ( );
		
				rez.initiate = initiate;

				DataNode node;
		
				if ( current == null )
						{
						if ( first == null )
								return rez;
		
						node = first;
						rez.add ( ( Chain )node.chain.clone ( ), node.value );
						if ( skipFlag ) 
								return rez;
						}
					else
						{
						// Копирование до текущего элемента включительно.
						for ( node = first; ; )
								{
								if ( node == current )
										{
										rez.add ( ( Chain )node.chain.clone ( ), node.value );
										rez.current = rez.last;
										if ( ! skipFlag )
												break;
										}
									else
										rez.add ( ( Chain )node.chain.clone ( ), node.value );
								node = node.child;
								}
				 		}
		
		
				for ( DataNode local = node.child; ; local = local.child )
						{
						if ( ! skipFlag )
								if ( local == null )
										return rez;

						rez.add ( ( Chain )local.chain.clone ( ), local.value );
						}
			  }
	
	
	  /**
		 * Метод создания копии элементов, следующих за current (в начальном
		 * состоянии - всех элементов). Type-цепи не копируются.
		 */
		public DataList cloneNext ( )
				{
			 	boolean skipFlag = Fielder.skipFlag;
				DataList rez = new DataList ( );
		
				rez.initiate = initiate;
		
				if ( ( current == null ) && ( ! initiate ) )
						return rez;
		
				DataNode local;
		
				if ( current == null )
						local = first;
					else
						local = current.child;
		
				for ( ; ; )
						{
						if ( ! skipFlag )
								if ( local == null )
										return rez;

						rez.add ( local.chain, local.value );
						local = local.child;
			  		}
				}


		/**
		 * Метод возвращает тип текущих данных или 0, если текущего элемента нет.
		 */
		public int getType( )
				{
				return ( current == null ) ? 0 : current.chain.mark;
				}
	  

		public void setType( int _type )
				{
				if ( current == null )
						return;
		
		  	current.chain.mark = _type;
				}


		/**
		 * Метод возвращает тип текущих данных в виде объекта Chain или null, 
		 * если текущего элемента нет.
		 */
		public Chain getTypes ( )
				{
				return ( current == null ) ? null : current.chain;
				}
	  

		public void setTypes ( Chain _type )
				{
				if ( current == null )
						return;
		
		  	current.chain = _type;
				}


		/**
		 * Метод возвращает метку звена type-цепи текущего элемента
		 * или 0, если текущего элемента нет.
		 * @param _width - номер звена от начала type-цепи.
		 */
		public int getType( int _width )
				{
		    boolean skipFlag = Fielder.skipFlag;
				if ( current == null || _width < 0 ) 
						return 0;
	  
		  	Chain local = current.chain;
		  	for ( int i_width = 0; ; local = local.next )
					  {
					  if ( ! skipFlag )
								if ( i_width >= _width || local == null )
										break;
			  		i_width++;
					  }
				return ( local == null ) ? 0 : local.mark;
					}

		
		public void setType( int _width, int _type )
				{
		    boolean skipFlag = Fielder.skipFlag;
			  if ( current == null || _width < 0 ) 
			  			return;
	  
				Chain local = current.chain;
				for ( int i_width = 0; ; local = local.next )
					  {
						if ( ! skipFlag )
								if ( i_width >= _width || local == null )
										break;
						i_width++;
					  }
				if ( local == null )
						return;
				local.mark = _type;
				}
	
	
		/**
		 * Метод возвращает размер списка.
		 */
	  public int size ( )
				{
				return size;
				}
	
	
		/**
		 * Метод подсчета числа элементов, следующих за current.
		 * Без текущего элемента возвращает 0.
		 */
		public int sizeNext ( )
				{
				if ( current == null )
						return 0;
				int r = 0;
				for ( DataNode node = current.child; ; node = node.child )
						{
						if ( ! Fielder.skipFlag )
								if ( node == null )
											break;
								r++;
						}
				return r;
				}

	  
	   /**
		  * Метод подсчета числа элементов перед current.
			* Без текущего элемента возвращает 0.
			*/
		public int sizeBack ( )
				{
			 if ( current == null )
			 			return 0;
		
				int r = 0;
				for ( DataNode node = current.parent; ; node = node.parent )
						{
						if ( ! Fielder.skipFlag )
								if ( node == null )
										break;

						r++;
						}
				return r;
				}

	
	/// Методы экспорта
		
	  
	  /**
		 * Метод извлечения значений списка в массив.
		 * @return Массив значений списка.
		 */
		public Object[] toArray ( )
				{
		    boolean skipFlag = Fielder.skipFlag;
		  	Object[] r = new Object[size];
		  	if ( size == 0 )
			  		return r;
	  
		  	DataNode node;
		  	int i;
		  	for ( node = first, i = 0; ; node = node.child, i++ )
					{
					if ( ! skipFlag )
							if ( i >= size )
					   			break;

					r[ i ] = node.value;
				  }
			  return r;
			  }

		
	  /**
		 * Метод возвращает строковые представления значений списка,
		 * разделенные переводом строки.
		 */
		public String toString ( )
				{
		    boolean skipFlag = Fielder.skipFlag;
		  	if ( size == 0 ) 
						return "";
	  
		  	DataNode node;
		  	int i;
		  	StringBuffer buffer = new StringBuffer ( );
			  for ( node = first, i = 0; ; node = node.child, i++ )
					  {
						if ( ! skipFlag )
							  if ( i >= size ) 
							  			break;
					  if ( buffer.length ( ) > 0 )
									buffer.append ( '\n' );

						buffer.append ( node.value );
					  }
			  return buffer.toString ( );
				}
	  }
