/*
 * JUnit tests and scratch routines. They cover date parsing with MaskFieldUtil's formatters, a
 * worked interest split in BigDecimal and a rule that a mask has ten distinct characters. Others
 * rewrite a properties file with Unicode escapes, collect fxml label keys missing from it, print
 * the machine's MAC address, round-trip Infokaw encryption and prompt through a JavaFX dialog.
 * initJFX starts a JavaFX application on a daemon thread before the tests so a toolkit is running.
 * Several tests only print and assert nothing.
 */
package com.zalralia.main;

import com.zalralia.def.TipoRelatorio;
import com.zalralia.utils.Infokaw;
import com.zalralia.utils.JkawFileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Stage;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StringUtils;

public class MaskTests {

  /**
   * Base resource name of one screen; the tests append .properties or .fxml to it.
   */
  private static final String PATH = "/com/zalralia/fat/ui/transacaofat";
  private static String INPUT_FILE_PATH = PATH + ".properties";
  /**
   * Output equals input, so encodeFileUnicodeJava rewrites the file it read.
   */
  private static final String OUTPUT_FILE_PATH = INPUT_FILE_PATH;


  @Test
  public void datemask(){
    String[] tests = {"12/10","12/10/1991"};
    LocalDateTime[] tested = {null,null};

    for (int i = 0; i < tests.length; i++) {
      // Formatters are tried in order; a parse failure prints its trace and moves on, and break
      // stops at the first success. If none parses, tested[i] stays null and the assertion below
      // fails.
      for (DateTimeFormatter dateTimeFormatter : MaskFieldUtil.DATE_TIME_FORMATTERS
                .getTimeFormatters()) {
            try {
              tested[i] = LocalDateTime.parse(tests[i], dateTimeFormatter);
            } catch (Exception e) {
              e.printStackTrace();
              continue;
            }
            break;
          }
    }

    for (LocalDateTime date : tested) {
      Assert.assertNotNull(date);
    }

  }

  @Test
  public void testDate() {
      // The later date comes first, so the printed day count is negative.
      System.out.println((int) ChronoUnit.DAYS.between(LocalDateTime.now().plusDays(10), LocalDateTime.now()));

      BigDecimal totalJuros = new BigDecimal("1");

      BigDecimal total = new BigDecimal("100");

      BigDecimal totalDias01 = new BigDecimal("0");
      BigDecimal totalDias02 = new BigDecimal("2000");

      BigDecimal totalDias = totalDias01.add(totalDias02);

      // percTotal is 1/100 = 0.0100 and percDias is 1/2000 = 0.0005, both at scale 4.
      BigDecimal percTotal = totalJuros.divide(total,4,RoundingMode.HALF_DOWN);
      BigDecimal percDias = totalJuros.divide(totalDias,4,RoundingMode.HALF_DOWN);

      // totalJuros01 = 0.00 + 0.0100 = 0.0100; totalJuros02 = 2000 × 0.0005 = 1.00 after setScale,
      // plus 0.0100 = 1.0100.
      BigDecimal totalJuros01 = totalDias01.multiply(percDias).setScale(2,RoundingMode.HALF_DOWN).add(percTotal);
      BigDecimal totalJuros02 = totalDias02.multiply(percDias).setScale(2,RoundingMode.HALF_DOWN).add(percTotal);

      List<BigDecimal> totais = new ArrayList<>();

      totais.add(totalJuros01);
      totais.add(totalJuros02);

      totais.forEach(System.out::println);

      // 0.0100 + 1.0100 = 1.0200, rounded to 1.02, overshooting totalJuros by 0.02.
      BigDecimal totalJuros2 = totais.stream().reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2,RoundingMode.HALF_DOWN);

      // The overshoot is taken from the first share, 0.0100 − 0.02 = −0.0100, so the shares now
      // sum to exactly 1.00.
      totalJuros01 = totalJuros01.subtract(totalJuros2.subtract(totalJuros));

      totais = Arrays.asList(totalJuros01,totalJuros02);

      totais.forEach(System.out::println);

     totalJuros2 = totais.stream().reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2,RoundingMode.HALF_DOWN);

      System.out.println(totalJuros2);

  }

  @Test
  public void maskValidate() {
    Assert.assertTrue(validateMask("pernambuco"));
    Assert.assertFalse(validateMask("pembuco"));
    Assert.assertTrue(validateMask("abcdefghij"));
    Assert.assertFalse(validateMask(null));
    Assert.assertFalse(validateMask("aaaaefghij"));
  }

  /**
   * True only for a non-null 10-character string with no repeated character: each character maps
   * to its count in the whole string and any count above 1 fails, so "aaaaefghij" is false and
   * "pernambuco" true.
   */
  private boolean validateMask(String mask) {
    if (mask != null && mask.length() == 10) {
      return !mask.chars()
          .map(c -> StringUtils.countOccurrencesOf(mask, String.valueOf((char) c)))
          .filter(val -> val > 1)
          .findFirst().isPresent();
    }
    return false;
  }


  /**
   * Encode file to UNicode Java Compatible to use in Java Properties
   */
  @Test
  public void encodeFileUnicodeJava() {
    try {

      // Opens the path straight on the file system, not as a classpath resource; the leading slash
      // makes it absolute.
      File prop = new File(INPUT_FILE_PATH);
      List<String> linesP = new ArrayList<>();
      
      // Reads as UTF-8 first; any failure, such as malformed input, falls back to ISO-8859-1.
      try {
        linesP.addAll(Files
            .readAllLines(Paths.get(prop.getPath())));
      } catch (Exception e) {
        linesP.addAll(Files
            .readAllLines(Paths.get(prop.getPath()), StandardCharsets.ISO_8859_1));
      }
      
      // The writer truncates the file, but the lines are already in memory; a failure on one line
      // is printed and the remaining lines are still written.
      try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(OUTPUT_FILE_PATH))) {
        linesP.forEach(val -> {
          try {
            writer.write(JkawFileUtils.escapeUnicode(val) + "\n");
          } catch (IOException e) {
            e.printStackTrace();
          }
          System.err.println(JkawFileUtils.escapeUnicode(val));
        });
      }
    } catch (IOException e1) {
      e1.printStackTrace();
    }
  }


  /**
   * Imprime o conteúdo do arquivo de propriedades acrescido de todas as labels contidas no
   * arquivo fxml que ainda não existam no arquivo de property
   */
  @Test
  public void generatePropertiesFile() {
    try {
      System.out.println(PATH);
      // Resolved on the classpath and then read through its file path, so the resource must be a
      // plain file, not an entry inside a jar.
      File prop = new File(this.getClass().getResource(INPUT_FILE_PATH).getFile());
      List<String> linesP = new ArrayList<>();
      
      try {
        linesP.addAll(Files
            .readAllLines(Paths.get(prop.getPath())));
      } catch (Exception e) {
        linesP.addAll(Files
            .readAllLines(Paths.get(prop.getPath()), StandardCharsets.ISO_8859_1));
      }
      
      File f = new File(this.getClass().getResource(PATH + ".fxml").getFile());
      // From each fxml line containing %, takes the first %key found inside quotes. Skips keys
      // that appear as a substring of any properties line and adds the rest as key=key. The
      // TreeSet drops duplicates.
      // The stream holds the file open, so it is closed once the keys are read.
      try (Stream<String> fxmlLines = Files.lines(Paths.get(f.getPath()))) {
        // For a line <Label text="%cliente.nome"/>, the part from % split on quotes yields
        // %cliente.nome, so cliente.nome=cliente.nome is added if no properties line contains
        // cliente.nome.
        new TreeSet<String>(fxmlLines
            .filter(val -> val.contains("%"))
            .map(val -> val.split("(?=%)"))
            .map(val -> Arrays.asList(val)
                .stream()
                .filter(str -> str.contains("%"))
                .map(part -> part.split("\""))
                .map(pieces -> Arrays.asList(pieces).stream()
                    .filter(piece -> piece.contains("%"))
                    .collect(Collectors.toList())
                    .get(0))
                .collect(Collectors.toList())
                .get(0))
            .map(key -> key.replace("%", "").trim())
            .filter(key -> !linesP
                .stream()
                .map(line -> line.contains(key))
                .filter(found -> found)
                .findFirst()
                .isPresent())
            .map(a -> (a.replace("%", "") + "=" + a.replace("%", "")))
            .collect(Collectors.toList()))
                .forEach(a -> linesP.add(a));
      }

      // Prints all lines sorted, deduplicated and escaped; nothing is written back to the file.
      new TreeSet<>(linesP).forEach(val -> {
        System.err.println(JkawFileUtils.escapeUnicode(val));
      });

    } catch (IOException e) {
      e.printStackTrace();
    }
  }


  @Test
  public void readRelat() {
    try {
      ClassPathResource resource =
          new ClassPathResource("/relatorios/" + TipoRelatorio.DFE.name());
      if (resource.exists()) {
      }
    } catch (Exception e) {
      e.printStackTrace();
    }


  }

  @Test
  public void mac() {
    InetAddress inetAddress;
    try {
      inetAddress = InetAddress.getLocalHost();
      System.out.println("Current IP address : " + inetAddress.getHostAddress());
      // The interface is looked up from Infokaw.getLocal(), not the address printed above;
      // getByInetAddress returns null when no interface has that address.
      NetworkInterface network = NetworkInterface.getByInetAddress(Infokaw.getLocal());
      System.out.println("Current IP address : " + inetAddress.getHostAddress());
      byte[] mac = network.getHardwareAddress();

      System.out.print("Current MAC address : ");

      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < mac.length; i++) {
        // Each byte becomes two uppercase hex digits joined by '-', e.g. bytes 0x0A, 0xFF give
        // "0A-FF".
        sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
      }
      System.out.println(sb.toString());

      // Prints whether Infokaw.getMAC returns six hex pairs separated by ':' or '-'.
      System.out.println(Infokaw.getMAC()
          .matches("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$"));

      LocalDateTime dateTime = LocalDateTime.now();
      dateTime.toString();

      String key = "PLACEHOLDER_KEY1"; 
      String initVector = "RandomInitVector"; 

      // Prints the decryption of the encrypted text "MAC%%timestamp", using the same key and init
      // vector both ways.
      System.out.println(Infokaw.decrypt(key, initVector, Infokaw.encrypt(key, initVector, sb.toString() + "%%" + dateTime.toString()))); 

      try {
        // The same text through the criptografar/descriptografar pair, printed encrypted and then
        // round-tripped.
        System.out.println(Infokaw.criptografar(sb.toString() + "%%" + dateTime.toString()));
        System.out.println(Infokaw.descriptografar(Infokaw.criptografar(sb.toString() + "%%" + dateTime.toString())));

      } catch (InvalidKeyException | BadPaddingException | NoSuchPaddingException
          | IllegalBlockSizeException | NoSuchAlgorithmException
          | InvalidAlgorithmParameterException e) {
        e.printStackTrace();
      }
    } catch (UnknownHostException e1) {
      e1.printStackTrace();
    } catch (SocketException e) {
      e.printStackTrace();
    }
  }

  /**
   * Minimal application launched by initJFX so the FX toolkit is running; its start shows the key
   * dialog and discards the answer.
   */
  public static class AsNonApp extends Application {
    @Override
    public void start(Stage primaryStage) throws Exception {
      TextInputDialog dialog = new TextInputDialog();
      dialog.setTitle("Criar chave de Acesso");
      dialog.setHeaderText("Digite a chave de acesso");
      dialog.setContentText("Digite a chave de acesso:");
      // Hides Cancel so only OK is offered; closing the window still yields an empty result,
      // turned into "".
      dialog.getDialogPane()
          .lookupButton(ButtonType.CANCEL)
                  .setVisible(false);

      dialog.showAndWait()
          .orElse("")
          .replaceAll("\\s+", " ")
          .trim();
    }
  }

  @Test
  public void createChaveDeLiberacao() {
    TextInputDialog dialog = new TextInputDialog();
    dialog.setTitle("Criar chave de Acesso");
    dialog.setHeaderText("Digite a chave de acesso");
    dialog.setContentText("Digite a chave de acesso:");
    dialog.getDialogPane()
        .lookupButton(ButtonType.CANCEL)
                .setVisible(false);


    // Runs of whitespace collapse to one space before trimming, so "  ab   cd " prints "ab cd".
    String motivo = dialog.showAndWait()
        .orElse("")
        .replaceAll("\\s+", " ")
        .trim();

    System.out.println(motivo);
  }

  @BeforeClass
  public static void initJFX() {
    // Application.launch blocks until the application exits, so it runs on its own thread; as a
    // daemon it does not keep the JVM alive after the tests.
    Thread t = new Thread("JavaFX Init Thread") {
      @Override
      public void run() {
        Application.launch(AsNonApp.class, new String[0]);
      }
    };
    t.setDaemon(true);
    t.start();
  }

}
