package ru.daltano.rreader.file;

import java.util.List;

import ru.daltano.rreader.loader.data.Remark;

/**
 * Saved notes of a book, as RemarkIO keeps them in its remarks file.
 */
public class Remarks {

	private List<Remark> remarks;

	public List<Remark> getRemarks() {
		return remarks;
	}

	public void setRemarks(List<Remark> remarks) {
		this.remarks = remarks;
	}
}
