package example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Locale;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.crypto.EncryptedFSDirectory;
import org.apache.lucene.store.crypto.spi.FileHeader;

/**
 * Keeps a Lucene index in EncryptedFSDirectory. Arguments: the index folder, a search term, then
 * the texts to add. Later runs on the same folder append to the index.
 */
public class SearchExample {
    // A fixed 16-byte key, for the example only.
    private static final byte[] KEY = "example key 0001".getBytes(StandardCharsets.US_ASCII);

    public static void main(String[] args) throws IOException {
        try (EncryptedFSDirectory directory = new EncryptedFSDirectory(Paths.get(args[0]),
                new AesIndexEncryption("example", KEY, FileHeader.Version.V_2))) {
            // The default open mode creates the index or appends to it.
            try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(new StandardAnalyzer()))) {
                for (int i = 2; i < args.length; i++) {
                    Document document = new Document();
                    document.add(new TextField("text", args[i], Field.Store.YES));
                    writer.addDocument(document);
                }
                writer.commit();
            }
            try (DirectoryReader reader = DirectoryReader.open(directory)) {
                IndexSearcher searcher = new IndexSearcher(reader);
                // StandardAnalyzer indexed the texts in lower case.
                TopDocs hits = searcher.search(new TermQuery(new Term("text", args[1].toLowerCase(Locale.ROOT))), 100);
                System.out.println(hits.totalHits.value + " hits");
                for (ScoreDoc hit : hits.scoreDocs) {
                    System.out.println(searcher.storedFields().document(hit.doc).get("text"));
                }
            }
        }
    }
}
