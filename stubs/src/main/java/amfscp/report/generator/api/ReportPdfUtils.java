package amfscp.report.generator.api;

import amfscp.report.generator.dto.CustomContentHeader;
import amfscp.report.generator.dto.DocumentContent;
import amfscp.report.generator.dto.PdfContent;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/** Stand-in for the maker's report generator: writes the report as a real PDF with PDFBox. */
public class ReportPdfUtils {

	private static final float MARGIN = 50, LEADING = 15;

	public static File createPdfFile(List<PdfContent> contents, List<InputStream> streams, String statementsHtml,
			String title, List<String> subheaders) throws Exception {
		File file = File.createTempFile("report_", ".pdf");
		try (PDDocument doc = new PDDocument()) {
			Writer w = new Writer(doc);
			w.line(PDType1Font.HELVETICA_BOLD, 0, title);
			for (String subheader : subheaders) {
				w.line(PDType1Font.HELVETICA, 0, subheader);
			}
			for (PdfContent c : contents) {
				if (c.getCustom() != null) {
					w.line(PDType1Font.HELVETICA_BOLD, 0, c.getCustom().getTitle());
					float x = 0;
					for (CustomContentHeader h : c.getCustom().getHeaders()) {
						w.text(PDType1Font.HELVETICA_BOLD, x, h.getLabel());
						x += h.getWidth() * 0.7f;
					}
					w.next();
					for (List<String> row : c.getCustom().getRows()) {
						x = 0;
						for (int i = 0; i < row.size(); i++) {
							w.text(PDType1Font.HELVETICA, x, row.get(i));
							x += c.getCustom().getHeaders().get(i).getWidth() * 0.7f;
						}
						w.next();
					}
				} else if (c.getDocuments() != null) {
					for (DocumentContent d : c.getDocuments()) {
						w.line(PDType1Font.HELVETICA, 20, d.getName() + ": " + d.getAnswer());
					}
				} else if (c.getType() == PdfContent.TYPE_TITLE) {
					w.line(PDType1Font.HELVETICA_BOLD, 0, c.getLabel());
				} else {
					w.line(PDType1Font.HELVETICA, 0, c.getNumber() + ". " + c.getLabel() + ": " + c.getValue());
				}
			}
			String statements = statementsHtml.replaceAll("(?i)</p>|<br\\s*/?>", "\n").replaceAll("<[^>]+>", "");
			for (String paragraph : statements.split("\n")) {
				w.wrapped(paragraph.trim());
			}
			w.close();
			doc.save(file);
		}
		return file;
	}

	/** Writes lines top-down, starting a new page when one is full. */
	private static class Writer {
		private final PDDocument doc;
		private PDPageContentStream out;
		private float y;

		Writer(PDDocument doc) throws Exception {
			this.doc = doc;
			newPage();
		}

		void newPage() throws Exception {
			close();
			PDPage page = new PDPage(PDRectangle.A4);
			doc.addPage(page);
			out = new PDPageContentStream(doc, page);
			y = PDRectangle.A4.getHeight() - MARGIN;
		}

		void text(PDFont font, float x, String text) throws Exception {
			if (y < MARGIN) {
				newPage();
			}
			out.beginText();
			out.setFont(font, font == PDType1Font.HELVETICA_BOLD ? 11 : 10);
			out.newLineAtOffset(MARGIN + x, y);
			out.showText(text == null ? "-" : text.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?"));
			out.endText();
		}

		void line(PDFont font, float x, String text) throws Exception {
			text(font, x, text);
			next();
		}

		void next() {
			y -= LEADING;
		}

		void wrapped(String text) throws Exception {
			while (text.length() > 95) {
				int cut = text.lastIndexOf(' ', 95);
				cut = cut <= 0 ? 95 : cut;
				line(PDType1Font.HELVETICA, 0, text.substring(0, cut));
				text = text.substring(cut).trim();
			}
			if (!text.isEmpty()) {
				line(PDType1Font.HELVETICA, 0, text);
			}
		}

		void close() throws Exception {
			if (out != null) {
				out.close();
			}
		}
	}
}
