package sav.outfit;

/**
 * Класс Chain - простая однонаправленная цепь блоков с числовыми метками.
 * Блок, через который вызывается метод, служит заголовком цепи: методы
 * обрабатывают блоки, следующие за ним.
 */

public class Chain implements Cloneable
		{

		// Метка блока.
		public int mark;
	
		// Ссылка на следующий блок; null - конец цепи.
		public Chain next;
	
	  public Chain ( )
				{
				mark = -1;
				}


	  
		// Конструктор с начальной меткой. Ссылка на следующий блок остается нулевой.
		public Chain ( int _mark )
				{
				mark = _mark;
				}
		

	/////////// Собственные методы объекта Chain ///////////////
	
		
		/**
		 * Вставка в цепь.<br>
		 * Метод вставляет после этого блока копии блоков цепи source (без ее
		 * заголовка). Прежнее продолжение цепи присоединяется после вставленных блоков.<br>
		 * Возвращает ссылку на последний вставленный блок, а при пустой source - на 
		 * себя.
		 */
		public Chain insert ( Chain source )
				{
				Chain stream = this;
				Chain next = this.next;
				while ( source.next != null )
					{
					source = source.next;
					stream.next = new Chain ( source.mark );
					stream = stream.next;
					}
				stream.next = next;
				return stream;
				}

		
		/**
		 * Замена меток блоков этой цепи метками блоков _source.
		 * Если эта цепь короче, недостающие блоки вставляются, если длиннее - 
		 * лишние блоки отсекаются.<br>
		 * Возвращает ссылку на последний блок результата.
		 */
		public Chain substitute ( Chain _source )
				{
				Chain chain = this;

				for ( ; ; )
					{
					if ( chain.next == null )
						{
						chain = chain.insert ( _source );
						break;
						}
					if ( _source.next == null )
						{
						chain.next = null;
						break;
						}
					else
						{
						chain = chain.next;
						_source = _source.next;
						chain.mark = _source.mark;
						}
					}
					
				return chain;
				}


		/**
		 * Метод возвращает последний блок цепи.
		 */
		public Chain getLast ( )
				{
				Chain stream = this;
		
				while ( stream.next != null )
						stream = stream.next;
				return stream;
				}


		/**
		 * Метод сравнения цепей по меткам всех блоков.<br>
		 * Результат - true, если цепи равны по длине и меткам.
		 */
		public boolean equals ( Chain _chain ) 
				{
				Chain testingObject_1 = this;
				Chain testingObject_2 = _chain;

				while ( testingObject_2.next != null )
						{
						if ( testingObject_1.next == null )
								return false;
						if ( testingObject_2.next.mark != testingObject_1.next.mark )
								return false;
				
						testingObject_1 = testingObject_1.next;
						testingObject_2 = testingObject_2.next;
						}
		
				if ( testingObject_1.next != null ) 
						return false;
			
				return true;
				}

		
		/**
		 * Метод сравнения цепей по меткам до первого несовпадения или до конца
		 * одной из цепей.<br>
		 * В _tailTestedObject_1 и _tailTestedObject_2 возвращаются остатки этой
		 * и переданной цепей от места остановки.<br>
		 * Результат - true, если несовпадающих меток не найдено.
		 */
		public boolean equals ( Chain _chain, Chain _tailTestedObject_1, Chain _tailTestedObject_2 ) 
				{
				Chain testingObject_1 = this;
				Chain testingObject_2 = _chain;

				boolean result = true;

				while ( testingObject_2.next != null )
						{
						if ( testingObject_1.next == null )
								break;
				
						if ( testingObject_2.next.mark != testingObject_1.next.mark )
								{
								result = false;
								break;
								}
				
						testingObject_1 = testingObject_1.next;
						testingObject_2 = testingObject_2.next;
						}
			
				_tailTestedObject_1.next = testingObject_1.next;
				_tailTestedObject_2.next = testingObject_2.next;
			
				return result;
				}

		
		/**
		 * Сравнение цепей по меткам, как в equals ( Chain, Chain, Chain ), 
		 * с копированием совпавших меток в цепь после _clonerState.
		 * @param _testingObject Цепь, с которой идет сравнение.
		 * @param _tailTestedObject Получает остаток этой цепи от места остановки.
		 * @param _tailTestingObject Получает остаток цепи _testingObject от места остановки.
		 * @param _clonerState Блок, после которого строится копия совпавших блоков.
		 * @return true, если несовпадающих меток не найдено; при несовпадении - 
		 * true, если после _clonerState есть блоки.
		 */
		public boolean equals ( Chain _testingObject, 
														Chain _tailTestedObject, 
														Chain _tailTestingObject, 
														Chain _clonerState ) 
				{
				Chain tail = _clonerState;
				Chain testingObject = _testingObject;
				Chain tailTestedObject = this;

				while ( testingObject.next != null )
						{
						if ( tailTestedObject.next == null )
								break;
				
						if ( testingObject.next.mark != tailTestedObject.next.mark )
								{
								_tailTestedObject.next = tailTestedObject.next;
								_tailTestingObject.next = testingObject.next;
								return _clonerState.next != null;
								}
				
						tail.next = new Chain ( tailTestedObject.next.mark );
						tail = tail.next;
						tailTestedObject = tailTestedObject.next;
						testingObject = testingObject.next;
						}
			
				_tailTestedObject.next = tailTestedObject.next;
				_tailTestingObject.next = testingObject.next;
			
				return true;
				}


		/**
		 * Метод создания точной копии всей цепи.
		 */
		public Object clone ( )
				{
				Chain rez = null;
				try
					{
					rez = ( Chain )super.clone ( );
					}
				catch ( CloneNotSupportedException e )
					{
					e.printStackTrace ( );
					}
				if ( next != null )
						rez.next = ( Chain )next.clone ( );

				return rez;
				}

	  
		/**
		 * Копирование цепи до блока finalElementOfUntiedChain включительно.
		 * Далее копия ссылается на исходные блоки.
		 */
		public Chain copy ( Chain finalElementOfUntiedChain )
				{
				Chain rez = null;
				try
					{
					rez = ( Chain )super.clone ( );
					}
				catch ( CloneNotSupportedException e )
					{
					e.printStackTrace ( );
					}
				if ( this == finalElementOfUntiedChain )
						return rez;

				if ( next != null )
						rez.next = next.copy ( finalElementOfUntiedChain );

				return rez;
				}

	  
		/**
		 * Метод поиска по метке. Возвращает первый после этого блока блок 
		 * с меткой _code или null, если такого блока нет.
		 */
		public Chain seek ( int _code )
				{
				Chain stream = this;

				for ( ; ; )
					{
					if ( stream.next == null )
							return null;
		
					stream = stream.next;
					if ( stream.mark == _code )
							return stream;
					}
				}
	  
	  
		/**
		 * Метод возвращает число блоков цепи после этого блока.
		 */
		public int count ( )
				{
				Chain stream = this;
				int result = 0;

				for ( ; ; )
					{
					if ( stream.next == null )
							return result;
		
					result++;
					stream = stream.next;
					}
				}
	  
	  
		/**
		 * Метод сравнения цепей по меткам. При совпадающем начале более 
		 * короткая цепь меньше.<br>
		 * Итоги: 1 - цепь "больше", -1 - "меньше", 0 - "равно".
		 */
		public int compareTo ( Chain _chain )
				{
				Chain stream_1 = this;
				Chain stream_2 = _chain;

				for ( ; ; )
					{
					if ( stream_1.next == stream_2.next ) // Совпадающие ссылки, в том числе обе пустые.
							return 0;
					if ( stream_1.next == null && stream_2.next != null )
							return -1;
					if ( stream_1.next != null && stream_2.next == null )
							return 1;

					stream_1 = stream_1.next;
					stream_2 = stream_2.next;

					if ( stream_1.mark < stream_2.mark )
							return -1;

					if ( stream_1.mark > stream_2.mark )
							return 1;
					}
				}
	  }
