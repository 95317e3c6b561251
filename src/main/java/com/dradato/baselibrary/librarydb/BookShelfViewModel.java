package com.dradato.baselibrary.librarydb;

import androidx.lifecycle.ViewModel;

/**
 * The shelf's view model, created with the activity (PapyrusBaseLibraryActivity.onCreate). It holds
 * no data of its own: the shelf's books are read through BooksViewModel.
 */
public class BookShelfViewModel extends ViewModel {
}
