package unnamed;

/**
 * Интерфейс для управления обработчиком состояния ввода
 */
public interface EpubFluidReaderListener {
    /**
     * Уведомление об изменении прогресса обзора
     *
     * @param percent процент от начала документа
     */
    void onProgressChanged(double percent);

	/**
	 * Уведомление об изменении rangit-индикатора на текущей странице
	 *
	 * @param rangyString в приемлемом формате
	 */
	void onRangyChanged(String rangyString);

    /**
     * Уведомление о перемотке
     *
     * @param percent процент от начала документа
     */
    void onSeekPercent(double percent);

    /**
     * Переход по ссылке
     *
     * @param href ссылка
     */
    void navigateToHref(String href);

	/**
	 * Перейти к нужному элементу после загрузки
	 */
    void reloadCurrentPage();

    /**
     * Уведомление о прекращении скроллинга
     *
     * @param percent процент от начала документа
     */
    void onScrollEnd(double percent);

    /**
     * @param pullAdjacentPage {@code TRUE} для перемотки на предыдущую страницу
     */
    void onPageTurnStarted(boolean pullAdjacentPage);



    /**
     * Скроллинг, вызванный перемоткой, в том числе перелистыванием страницы
     *
     * @param pullPrevPage {@code TRUE} для перелистывания на предыдущую страницу
     */
    void goToAdjacentPage(boolean pullPrevPage);

	/**
	 * Обновить фон
	 */
	void updateBackground(boolean isVisible);

	/**
	 * @return {@code true}, если загружен первый ресурс
	 */
	boolean isFirstPage();

	/**
	 * @return {@code true}, если загружен последний ресурс
	 */
	boolean isLastPage();
}
