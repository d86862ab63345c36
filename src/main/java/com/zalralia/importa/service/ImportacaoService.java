package com.zalralia.importa.service;

import com.fincatto.documentofiscal.DFModelo;
import com.fincatto.documentofiscal.nfe400.classes.NFModalidadeFrete;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaIPI;
import com.fincatto.documentofiscal.nfe400.classes.NFTipo;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNota;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfo;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoDestinatario;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoEmitente;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoICMSTotal;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoIdentificacao;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoInformacoesAdicionais;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItem;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImposto;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemProdutoVeiculo;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoParcela;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoTransportador;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoTransporte;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoVeiculo;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoVolume;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaProcessada;
import com.fincatto.documentofiscal.utils.DFPersister;
import com.jasongoodwin.monads.Try;
import com.zalralia.def.CST_ICMS;
import com.zalralia.def.NaturezaFat;
import com.zalralia.def.TipoPessoa;
import com.zalralia.domain.empresa.CadCadastro;
import com.zalralia.domain.empresa.CadCadastroGrupo;
import com.zalralia.domain.empresa.CadFilial;
import com.zalralia.domain.empresa.CadVeiculo;
import com.zalralia.domain.empresa.Diretiva;
import com.zalralia.domain.empresa.FatDoctoC;
import com.zalralia.domain.empresa.FatDoctoI;
import com.zalralia.domain.empresa.FatDoctoIPK;
import com.zalralia.domain.empresa.FatGrupoProduto;
import com.zalralia.domain.empresa.FatListaPreco;
import com.zalralia.domain.empresa.FatListaPrecoTabela;
import com.zalralia.domain.empresa.FatParameter;
import com.zalralia.domain.empresa.FatProduto;
import com.zalralia.domain.empresa.FatProdutoPreco;
import com.zalralia.domain.empresa.FatProdutoPrecoPK;
import com.zalralia.domain.empresa.FatTransacao;
import com.zalralia.domain.empresa.FinancRp;
import com.zalralia.domain.empresa.ImportaNotas;
import com.zalralia.domain.empresa.ProdutoAlternativo;
import com.zalralia.domain.padrao.CadMun;
import com.zalralia.domain.padrao.FatMarca;
import com.zalralia.domain.padrao.FatSerie;
import com.zalralia.domain.padrao.FatUnmedida;
import com.zalralia.main.MaskFieldUtil;
import com.zalralia.repository.empresa.CadCadastroGrupoRepository;
import com.zalralia.repository.empresa.CadCadastroRepository;
import com.zalralia.repository.empresa.CadFilialRepository;
import com.zalralia.repository.empresa.FatDoctoIRepository;
import com.zalralia.repository.empresa.FatGrupoProdutoRepository;
import com.zalralia.repository.empresa.FatListaPrecoRepository;
import com.zalralia.repository.empresa.FatListaPrecoTabelaRepository;
import com.zalralia.repository.empresa.FatParameterRepository;
import com.zalralia.repository.empresa.FatProdutoPrecoRepository;
import com.zalralia.repository.empresa.FatProdutoRepository;
import com.zalralia.repository.empresa.FatTransacaoRepository;
import com.zalralia.repository.empresa.FinancRpRepository;
import com.zalralia.repository.empresa.ProdutoAlternativoRepository;
import com.zalralia.repository.padrao.CadMunRepository;
import com.zalralia.repository.padrao.FatMarcaRepository;
import com.zalralia.repository.padrao.FatSerieRepository;
import com.zalralia.repository.padrao.FatUnmedidaRepository;
import com.zalralia.service.CadCadastroQueryService;
import com.zalralia.service.CadMunQueryService;
import com.zalralia.service.CadVeiculoCommandService;
import com.zalralia.service.CadVeiculoQueryService;
import com.zalralia.service.FatCondPgQueryService;
import com.zalralia.service.FatDoctoCCommandService;
import com.zalralia.service.FatDoctoCQueryService;
import com.zalralia.service.FatDoctoICommandService;
import com.zalralia.service.FatDoctoIQueryService;
import com.zalralia.service.FatListaPrecoTabelaQueryService;
import com.zalralia.service.FatProdutoCommandService;
import com.zalralia.service.FatTransacaoQueryService;
import com.zalralia.service.ImportaNotasCommandService;
import com.zalralia.service.ProdutoAlternativoCommandService;
import com.zalralia.utils.Infokaw;
import com.zalralia.utils.ZalraliaUtils;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Time;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.swing.JOptionPane;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Spring creates this service only when it is first injected or requested. Its methods keep no
 * per-call state in fields except the static IMPLANTA flag.
 */
@Lazy
@Service
public class ImportacaoService {
	/**
	 * Static logger shared by the instance methods and by the shutdown hook that
	 * restartApplication registers.
	 */
	protected static final Logger logger = LoggerFactory.getLogger(ImportacaoService.class);
	@Inject
	private CadCadastroRepository cadCadastroRepository;
	@Inject
	private CadCadastroQueryService cadastroQueryService;
	@Inject
	private CadMunRepository cadMunRepository;
	@Inject
	private CadMunQueryService cadMunQueryService;
	@Inject
	private CadCadastroGrupoRepository cadastroGrupoRepository;

	/**
	 * Sets the static implantation flag. Because the field is static, the value is seen by every
	 * caller in the JVM, and importaProduto overwrites it again with its own argument on each
	 * call.
	 */
	public static void setIMPLANTA(boolean iMPLANTA) {
		IMPLANTA = iMPLANTA;
	}

	@Inject
	private CadVeiculoQueryService cadVeiculoQueryService;

	@Inject
	private CadVeiculoCommandService cadVeiculoCommandService;

	@Inject
	private CadFilialRepository cadFilialRepository;

	@Inject
	private ProdutoAlternativoCommandService produtoAlternativoCommandService;

	@Inject
	private FatProdutoCommandService fatProdutoCommandService;

	@Inject
	private ProdutoAlternativoRepository produtoAlternativoRepository;

	@Inject
	private FatProdutoRepository fatProdutoRepository;

	@Inject
	private FatUnmedidaRepository fatUnmedidaRepository;

	@Inject
	private FatDoctoCCommandService fatDoctoCCommandService;

	@Inject
	private FatListaPrecoRepository fatListaPrecoRepository;

	@Inject
	private FatListaPrecoTabelaRepository fatListaPrecoTabelaRepository;
	@Inject
	private FatListaPrecoTabelaQueryService fatListaPrecoTabelaQueryService;
	@Inject
	private FatCondPgQueryService fatCondPgQueryService;
	@Inject
	private FatDoctoCQueryService fatDoctoCQueryService;
	@Inject
	private FatDoctoIQueryService fatDoctoIQueryService;
	@Inject
	private FatDoctoICommandService fatDoctoICommandService;
	@Inject
	private FatDoctoIRepository fatDoctoIRepository;

	@Inject
	private ImportaNotasCommandService importaNotasCommandService;

	@Inject
	private FinancRpRepository financRpRepository;

	@Inject
	private FatMarcaRepository fatMarcaRepository;

	@Inject
	private FatGrupoProdutoRepository fatGrupoProdutoRepository;

	@Inject
	private FatParameterRepository fatParameterRepository;

	@Inject
	private FatProdutoPrecoRepository fatProdutoPrecoRepository;

	@Inject
	private FatSerieRepository fatSerieRepository;

	@Inject
	private FatTransacaoRepository fatTransacaoRepository;

	@Inject
	private FatTransacaoQueryService fatTransacaoQueryService;

	/**
	 * When true, items whose barcode is missing or unknown are matched to a product whose id
	 * equals the item's supplier code parsed as an integer. getProdutoByItem also uses it to fill
	 * a blank referencia with that code and to seed new price rows from output notes.
	 */
	public static boolean IMPLANTA = false;

	/**
	 * Stores or updates the product behind an alias, then the alias itself. A product is built
	 * from the note item when the alias has no product or one with id 0; a product that already
	 * exists only gets its blank barcode filled. Both paths then pass through atualiza, setNcm and
	 * adicionaRef before the save.
	 */
	public ProdutoAlternativo importaProduto(ProdutoAlternativo produtoAlternativo, FatTransacao fatTransacao,
			FatSerie serieSelected, Date emissao, boolean implanta) {

		// The flag set here persists after return and affects any later lookup, including the ones
		// made for other notes.
		ImportacaoService.IMPLANTA = implanta;
		// An alias built by getProdutoAlternativoByNfNotaItem with no matching product carries a
		// fresh FatProduto, whose id is 0, so it lands in this branch.
		boolean novo = produtoAlternativo.getProduto() == null || produtoAlternativo.getProduto().getId() == 0;
		if (novo) {
			produtoAlternativo.setProduto(getProdutoByItem(produtoAlternativo.getItem(), serieSelected, fatTransacao,
					emissao, produtoAlternativo.getProdutoDesc()));
		}
		String codBarras = produtoAlternativo.getItem().getProduto().getCodigoDeBarras();

		// An existing barcode is kept. The note's barcode fills a linked product's blank one,
		// stripped of leading zeros; "SEM GTIN" leaves it null. A product built above already has
		// the note's barcode, unless another supplier product uses it.
		if (!novo && StringUtils.isBlank(produtoAlternativo.getProduto().getCodigobarra1())) {
			produtoAlternativo.getProduto().setCodigobarra1(
					StringUtils.isNotEmpty(codBarras) && !codBarras.equalsIgnoreCase("SEM GTIN")
							? StringUtils.stripStart(codBarras, "0")
							: null);
		}

		System.out.println("Produto Cod> >>>>>>" + produtoAlternativo.getProduto());
		logger.debug(produtoAlternativo.getProduto().getDescricao());
		FatProduto produto = produtoAlternativo.getProduto();
		// atualiza changes only products whose id is still 0. setNcm overwrites the NCM with the
		// item's, and adicionaRef keeps references as a set, so repeating them after
		// getProdutoByItem adds no duplicate reference.
		produto = atualiza(produto, fatTransacao, produtoAlternativo.getItem());
		produto = setNcm(produto, produtoAlternativo.getItem());
		produto = adicionaRef(produto, produtoAlternativo.getItem());
		try {
			produto = fatProdutoCommandService.saveOrUpdate(produto);
			
			// A product whose codigo is null, or is zero or negative once an id exists, takes its
			// id as codigo and is saved a second time. Example: codigo 0 with id 57 becomes codigo
			// 57.
			if (produto.getCodigo() == null || (produto.getCodigo() <= 0 && produto.getId() > 0)) {
				produto.setCodigo(produto.getId());
				fatProdutoCommandService.saveOrUpdate(produto);
		    }
		} catch (Exception e) {
			// A failed product save stops the import of this product, so no alternative points at
			// a product that wasn't saved.
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
		// The alias is saved only after its product, so it always refers to a product that has
		// passed saveOrUpdate.
		return produtoAlternativoCommandService.saveOrUpdate(produtoAlternativo);
	}

	/**
	 * Finds the stored alias for a note item or builds an unsaved one, with id 0, for
	 * fatDoctoIByNotaItem to import. The alias code joins the supplier key, the item's supplier
	 * code and, when present, "-" plus the barcode, so one supplier's same code with different
	 * barcodes gives different aliases.
	 */
	public ProdutoAlternativo getProdutoAlternativoByNfNotaItem(NFNotaInfoItem item, String cnpjAndCpf) {
		Optional<FatProduto> p = Optional.empty();
		Optional<ProdutoAlternativo> pa = Optional.empty();
		// Leading zeros are stripped first, then any leading run of the characters in "SEM GTIN"
		// (stripStart treats the second argument as a set of characters), so "SEM GTIN" becomes ""
		// and "000789" becomes "789".
		String codBarras = StringUtils.stripStart(StringUtils.stripStart(item.getProduto().getCodigoDeBarras(), "0"),
				"SEM GTIN");

		// Example: supplier key K, item code "A10" and barcode "000789" give the code "KA10-789";
		// with no barcode the code is "KA10".
		String codAlternativo = cnpjAndCpf + item.getProduto().getCodigo()
				+ (StringUtils.isNotBlank(codBarras) ? "-" + codBarras : "");
		System.out.println("TENTANDO ENCONTRAR PRODUTO ALTERNATIVO, COD.BARRAS:" + codBarras + ", COD ALTER:"
				+ codAlternativo);

		// With no usable barcode, only implantation mode tries to match a product, by the item
		// code as an id. A code that does not parse as an integer falls back to id -1.
		if (codBarras.isEmpty() || codBarras.equalsIgnoreCase("SEM GTIN")) {
			if (IMPLANTA) {
				p = fatProdutoRepository
						.findById(Try.ofFailable(() -> new Integer(item.getProduto().getCodigo())).orElse(-1));
				System.out.println(
						"p = fatProdutoRepository.findById(Try.ofFailable(()->new Integer(item.getProduto().getCodigo())).orElse(-1))");
			}
		} else {
			try {
				// Any exception in the barcode lookup leaves p empty, and the alias is then built
				// around a fresh product.
				p = fatProdutoRepository.findProdutoByCodigobarra1AndDesativadoOrDesativadoIsNull(codBarras, false);
				System.out.println("findProdutoByCodigobarra1AndDesativadoOrDesativadoIsNull");
				if (!p.isPresent() && IMPLANTA) {
					p = fatProdutoRepository
							.findById(Try.ofFailable(() -> new Integer(item.getProduto().getCodigo())).orElse(-1));
					System.out.println(
							"p = fatProdutoRepository.findById(Try.ofFailable(()->new Integer(item.getProduto().getCodigo())).orElse(-1))");
				}

			} catch (Exception e) {
				p = Optional.empty();
				System.out.println("p = Optional.empty()");
			}
		}
		System.out.println("Código alternativo> " + codAlternativo);
		System.out.println();
		// The alias lookup is separate from the product lookup: an alias already stored keeps its
		// own product, and p is used only when a new alias is built.
		pa = produtoAlternativoRepository.findByCodigoAlternativo(codAlternativo);
		if (!pa.isPresent()) {
			System.out.println("PRODUTO ALTERNATIVO NAO PRESENTE!");
			pa = Optional.of(new ProdutoAlternativo(p.orElse(new FatProduto()), codAlternativo, codBarras, item,
					item.toString(), item.getProduto().getDescricao()));
		}
		System.out.println("Código alternativo salvo id: " + pa.get().getCodigoAlternativo());
		// Item and XML text are replaced on every call, so the alias reflects the latest note;
		// getProdutoByItem reads this XML back to compare supplier codes.
		pa.get().setItem(item);// sobreescreve itens
		pa.get().setItemNaNota(item.toString());
		return pa.get();
	}

	/**
	 * Builds and saves a product from a note item, then makes sure two price rows exist for it.
	 * Failures inside the first try block are printed and swallowed, so the product is still saved
	 * with whatever fields were filled before the failure; failures in the price block leave the
	 * saved product without those rows.
	 */
	public FatProduto getProdutoByItem(NFNotaInfoItem item, FatSerie fatSerie, FatTransacao fatTransacao, Date emissao,
			String produtoDesc) {
		FatProduto produto = fatProdutoCommandService.create();

		// Filial id 1 must exist; get() throws NoSuchElementException otherwise, and that
		// exception leaves the method because it is outside the try.
		CadFilial cadFilial = cadFilialRepository.findById(1).get();
		try {
			String codBarras = item.getProduto().getCodigoDeBarras();
			if (StringUtils.isNotEmpty(codBarras) && !codBarras.equalsIgnoreCase("SEM GTIN")) {
				System.out.println("COD BARRAS:>>" + codBarras + "<<");
				// The other alias's stored item XML is parsed back into an item so its supplier
				// code can be compared with this item's.
				Optional<ProdutoAlternativo> p = produtoAlternativoRepository.findByCodigoDeBarras(codBarras);
				// codigo de barras ja usado por outro produto do fornecedor
				if (p.isPresent() && !new DFPersister(false).read(NFNotaInfoItem.class, p.get().getItemNaNota())
						.getProduto().getCodigo().equals(item.getProduto().getCodigo())) {
					// A barcode that another supplier product already holds is dropped:
					// codigobarra1 becomes null below and referencia starts blank, and adicionaRef
					// later adds the item code to it.
					codBarras = "";
					produto.setReferencia(codBarras);
				}
			} else {
				// In implantation mode an item with no barcode reuses the product whose id equals
				// the item code; any failure, or no match, keeps the freshly created product. The
				// reused product's fields are then overwritten from the note below.
				if (IMPLANTA) {
					FatProduto finalProduto = produto;
					produto = Try.ofFailable(
							() -> fatProdutoRepository
									.findById(Try.ofFailable(() -> new Integer(item.getProduto().getCodigo()))
											.orElse(-1))
									.orElse(finalProduto))
							.orElse(produto);
				}
			}
			// Example: "0789" stores "789"; an empty barcode or "SEM GTIN" stores null.
			produto.setCodigobarra1(
					StringUtils.isNotEmpty(codBarras) && !codBarras.equalsIgnoreCase("SEM GTIN")
							? StringUtils.stripStart(codBarras, "0")
							: null);
			// Defaults for every product built here: PIS and COFINS CST "07", origin "00" and tax
			// rate id 1. Only the COFINS CST can be replaced from the note below.
			produto.setTipo("Mercadoria");
			produto.setAliquotasNormalId(1);
			produto.setCstCofins("07");
			produto.setCstPis("07");
			produto.setClassorigemId("00");

			NFNotaInfoItemImposto imposto = item.getImposto();
			if (imposto != null) {
				// The COFINS rate is copied only when the note carries a rate group, and its CST
				// only when that group and an "other operations" group with a tax situation are
				// both present.
				if (imposto.getCofins() != null && imposto.getCofins().getAliquota() != null) {
					produto.setAliquotaCofins(new BigDecimal(imposto.getCofins().getAliquota().getPercentualAliquota()));
					if (imposto.getCofins().getOutrasOperacoes() != null
							&& imposto.getCofins().getOutrasOperacoes().getSituacaoTributaria() != null) {
						produto.setCstCofins(
								imposto.getCofins().getOutrasOperacoes().getSituacaoTributaria().getCodigo());
					}
				}
				// The IPI CST comes from the taxed group's situation, else from the untaxed
				// group's, else from the constant ENTRADA_RECUPERACAO_CREDITO.
				produto.setCstIpiEntrada(Infokaw
						.resolveAnyException(() -> imposto.getIpi().getTributado().getSituacaoTributaria())
						.orElse(Infokaw
								.resolveAnyException(() -> imposto.getIpi().getNaoTributado().getSituacaoTributaria())
								.orElse(NFNotaInfoSituacaoTributariaIPI.ENTRADA_RECUPERACAO_CREDITO))
						.getCodigo());
				// Built by the same chain as the entry CST above, so entry and output IPI codes
				// always match for an imported product.
				produto.setCstIpiSaida(Infokaw
						.resolveAnyException(() -> imposto.getIpi().getTributado().getSituacaoTributaria())
						.orElse(Infokaw
								.resolveAnyException(() -> imposto.getIpi().getNaoTributado().getSituacaoTributaria())
								.orElse(NFNotaInfoSituacaoTributariaIPI.ENTRADA_RECUPERACAO_CREDITO))
						.getCodigo());
			}
			// atualiza acts here only on a fresh product with id 0; a product reused by id keeps
			// its tax classification.
			produto = atualiza(produto, fatTransacao, item);
			produto = setNcm(produto, item);
			produto = adicionaRef(produto, item);
			produto.setCest(item.getProduto().getCodigoEspecificadorSituacaoTributaria());
			produto.setDescricao(StringUtils.upperCase(item.getProduto().getDescricao()));

			// Units are keyed by the upper-cased commercial unit; a missing unit is created with
			// that code as both id and description, so the next item with the same unit finds it.
			String unidade = item.getProduto().getUnidadeComercial().toUpperCase();
			Optional<FatUnmedida> fatUnmedida = fatUnmedidaRepository.findById(unidade);
			if (!fatUnmedida.isPresent()) {
				fatUnmedida = Optional.of(fatUnmedidaRepository.saveAndFlush(new FatUnmedida(unidade, unidade)));
			}

			produto.setCadUnidade1(fatUnmedida.get());
			produto.setCadUnidadePadraoVenda(fatUnmedida.get());

			String importaDesc = "IMPORTACAO XML";
			// Brand choice: the first brand matching "IMPORTACAO XML" or id 999, else brand 1,
			// else any brand, else null. orElse arguments are evaluated eagerly, so the id-1 and
			// findAll queries run even when the first lookup succeeds.
			FatMarca marca = fatMarcaRepository.findByDescricaoContainingIgnoreCaseOrId(importaDesc, 999,
					PageRequest.of(0, 1)).getContent().stream().findFirst()
							.orElse(fatMarcaRepository.findById(1).orElse(fatMarcaRepository
									.findAll(PageRequest.of(0, 1)).getContent().stream().findFirst().orElse(null)));

			System.out.println(marca);
			FatGrupoProduto grupoProduto = fatGrupoProdutoRepository.findById(999).orElse(null);
			// se nao tem o grupo padrao ou a descricao do padrao encontrado é nao
			// importacao xml
			if (grupoProduto == null || !StringUtils.equals(importaDesc,
					ObjectUtils.defaultIfNull(grupoProduto, new FatGrupoProduto()).getDescricao())) {
				grupoProduto = Optional.ofNullable(fatGrupoProdutoRepository.findByDescricao(importaDesc).stream()
						.findFirst().orElse(null))
						.orElseGet(() -> fatGrupoProdutoRepository.saveAndFlush(new FatGrupoProduto(importaDesc)));
				// Last fallback: the first stored group, or an unsaved group built with id 999.
				if (grupoProduto == null) {
					grupoProduto = fatGrupoProdutoRepository.findAll(PageRequest.of(0, 1)).getContent().stream()
							.findFirst().orElse(new FatGrupoProduto(999));
				}
			}
			// A null brand is replaced by the first brand ordered by id; if no brand exists at all
			// the product keeps null.
			produto.setFatMarca(marca != null ? marca : fatMarcaRepository
					.findAll(PageRequest.of(0, 1, Sort.by("id"))).getContent().stream().findFirst().orElse(marca));
			produto.setFatGrupoprodutos(grupoProduto);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Vehicle items become type "Veiculo" and copy the vehicle data. Each numeric field read
		// through Try falls back to "0" when the getter throws.
		if (item.getProduto().getVeiculo() != null) {
			NFNotaInfoItemProdutoVeiculo nfNotaInfoItemProdutoVeiculo = item.getProduto().getVeiculo();
			produto.setTipo("Veiculo");
			produto.setPotencia(nfNotaInfoItemProdutoVeiculo.getPotencia());
			produto.setCilindrada(nfNotaInfoItemProdutoVeiculo.getCilindrada());
			produto.setCapacidadeMaximaTracao(new BigDecimal(Try
					.ofFailable(() -> nfNotaInfoItemProdutoVeiculo.getCapacidadeMaximaTracao()).orElse("0")));
			produto.setDistanciaEntreEixos(nfNotaInfoItemProdutoVeiculo.getDistanciaEntreEixos());
			produto.setTipoVeiculo(nfNotaInfoItemProdutoVeiculo.getTipoVeiculo());
			produto.setEspecieVeiculo(nfNotaInfoItemProdutoVeiculo.getEspecieVeiculo());
			produto.setCondicaoChassi(nfNotaInfoItemProdutoVeiculo.getCondicaoChassi());
			produto.setCondicao(nfNotaInfoItemProdutoVeiculo.getCondicao());
			produto.setLotacao(nfNotaInfoItemProdutoVeiculo.getLotacao());
			produto.setPesobruto(new BigDecimal(
					Try.ofFailable(() -> nfNotaInfoItemProdutoVeiculo.getPesoBruto()).orElse("0")));
			produto.setPesoliquido(new BigDecimal(
					Try.ofFailable(() -> nfNotaInfoItemProdutoVeiculo.getPesoLiquido()).orElse("0")));

		}
		// The item code becomes the reference only when the reference is still blank, so a
		// reference emptied for a duplicate barcode is refilled here.
		if (IMPLANTA) {
			String ref = Try.ofFailable(() -> item.getProduto().getCodigo()).orElse("");
			produto.setReferencia(StringUtils.defaultIfBlank(produto.getReferencia(), ref));
		}

		// Repeated after the catch so the NCM and the item-code reference are set even when the
		// block above stopped early.
		produto = adicionaRef(produto, item);
		produto = setNcm(produto, item);

		// The saved product is needed before the price rows, because their keys embed it.
		produto = fatProdutoCommandService.saveOrUpdateOnImporta(produto);

		try {

			// Parameter row for the filial, else the first stored row, else an unsaved
			// FatParameter(1, 1); both fallbacks are evaluated eagerly.
			FatParameter fatParameter = fatParameterRepository.findByFatFilialPadrao(cadFilial.getId())
					.orElse(fatParameterRepository.findAll().stream().findFirst().orElse(new FatParameter(1, 1)));
			// The series nature is compared, ignoring case, with the SAIDA enum name; only output
			// notes may set prices.
			boolean isSaida = StringUtils.equalsIgnoreCase(fatSerie.getNatureza(), NaturezaFat.SAIDA.name());
			// First price row: default sale table and default price list, falling back to the
			// first stored list or null.
			FatProdutoPrecoPK precoPK = new FatProdutoPrecoPK(produto, fatParameter.getFatTabelaVendaPadrao(),
					fatListaPrecoRepository.findById(fatParameter.getFatListaPrecoPadrao())
							.orElse(fatListaPrecoRepository.findAll(PageRequest.of(0, 1)).getContent().stream()
									.findFirst().orElse(null)));

			Optional<FatProdutoPreco> fatProdutoPreco = fatProdutoPrecoRepository.findByPk(precoPK);
			FatProdutoPreco produtoPreco = fatProdutoPreco.orElse(null);
			FatProdutoPreco newfatProdutoPreco = new FatProdutoPreco(precoPK);
			// A missing row is always created, but gets a price and change date only in
			// implantation mode on an output note with an emission date. An existing row is
			// repriced by an output note emitted after its last change; a null stored date makes
			// the comparison throw, and orElse(true) then reprices it too.
			if (!fatProdutoPreco.isPresent()) {
				if (isSaida && emissao != null && IMPLANTA) {
					newfatProdutoPreco.setDataalteracao(emissao);
					newfatProdutoPreco.setPreco(new BigDecimal(item.getProduto().getValorUnitario()));
				}
				newfatProdutoPreco.setFilial(cadFilial);
				fatProdutoPrecoRepository.saveAndFlush(newfatProdutoPreco);
			} else {
				if (isSaida && produtoPreco != null && emissao != null && Try
						.ofFailable(() -> produtoPreco.getDataalteracao().before(emissao)).orElse(true)) {
					produtoPreco.setDataalteracao(emissao);
					produtoPreco.setPreco(new BigDecimal(item.getProduto().getValorUnitario()));
					fatProdutoPrecoRepository.saveAndFlush(produtoPreco);
				}
			}

			// Second price row for the second default table, same list. Here the list lookup uses
			// get(), so a missing list throws, the catch below takes it, and only the second row
			// is skipped.
			FatProdutoPrecoPK precoPK2 = new FatProdutoPrecoPK(produto, fatParameter.getFatTabelaVendaPadrao2(),
					fatListaPrecoRepository.findById(fatParameter.getFatListaPrecoPadrao()).get());
			Optional<FatProdutoPreco> fatProdutoPreco2 = fatProdutoPrecoRepository.findByPk(precoPK2);
			FatProdutoPreco produtoPreco2 = fatProdutoPreco2.orElse(null);
			FatProdutoPreco newfatProdutoPreco2 = new FatProdutoPreco(precoPK2);
			if (!fatProdutoPreco2.isPresent()) {
				if (isSaida && emissao != null && IMPLANTA) {
					newfatProdutoPreco2.setDataalteracao(emissao);
					newfatProdutoPreco2.setPreco(new BigDecimal(item.getProduto().getValorUnitario()));
				}
				newfatProdutoPreco2.setFilial(cadFilial);
				fatProdutoPrecoRepository.saveAndFlush(newfatProdutoPreco2);
			} else {
				if (isSaida && produtoPreco2 != null && emissao != null && Try
						.ofFailable(() -> produtoPreco2.getDataalteracao().before(emissao)).orElse(true)) {
					produtoPreco2.setDataalteracao(emissao);
					produtoPreco2.setPreco(new BigDecimal(item.getProduto().getValorUnitario()));
					fatProdutoPrecoRepository.saveAndFlush(produtoPreco2);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return produto;
	}

	/**
	 * Keeps referencia as a comma-separated set of codes and adds the item's code. Example: null
	 * reference and code "X9" give "X9"; "A1,X9" with code "X9" still holds two codes. HashSet
	 * order is not kept, so the codes may come back in another order.
	 */
	private FatProduto adicionaRef(FatProduto produto, NFNotaInfoItem item) {
		Set<String> refs = new HashSet<>(Arrays.asList(StringUtils.defaultString(produto.getReferencia()).split(",")));
		refs.add(StringUtils.defaultString(item.getProduto().getCodigo()));
		produto.setReferencia(refs.stream().filter(val -> {
			return StringUtils.isNotBlank(val) && !StringUtils.equals(val, ",");
		}).collect(Collectors.joining(",")));

		return produto;
	}

	/**
	 * Fills the tax classification, CFOP classes and ICMS base modes of a product not yet stored
	 * (id 0); a stored product comes back unchanged. The ICMS class is taken from the
	 * transaction's de-para mapping when it has one, else from rules that compare the filial's
	 * default CSOSN with the note item's CST.
	 */
	public FatProduto atualiza(FatProduto produto, FatTransacao fatTransacao, NFNotaInfoItem item) {

		if (produto.getId() == 0) {
			// A missing filial 1 leaves the filial null; reading its default CSOSN then throws
			// inside the try, and the classification is skipped while the rest of the method still
			// runs.
			CadFilial cadFilial = cadFilialRepository.findById(1).orElse(null);
			produto.setFilial(cadFilial);

			try {
				CST_ICMS cstProduto = getCst(item);
				// With no default CSOSN on the filial, the note item's own CST is used as the
				// default, so both values share the same regime.
				CST_ICMS cstPadrao = CST_ICMS
						.getByValor(StringUtils.defaultIfBlank(cadFilial.getCsosnPadrao(), cstProduto.getValor()));

				// The directive is fetched with first argument 1 and the transaction's code; a
				// null transaction or directive throws here and skips the classification.
				Diretiva diretiva = fatTransacaoQueryService.getByTransacaoCodigo(1, fatTransacao.getCodigo());

				// A non-blank de-para value wins over every rule below and is used for both
				// contributor and non-contributor classes.
				String val = diretiva.getICMSDePara(cstProduto);
				if (StringUtils.isNotBlank(val)) {
					CST_ICMS icmsDePara = CST_ICMS.getByJkaw3Cod(val);
					produto.setClasstributariaId(icmsDePara.getJkaw3Cod());
					produto.setClasstributariaNaoContribuinteId(icmsDePara.getJkaw3Cod());
				} else {
					CST_ICMS outro = CST_ICMS.getOutro(cstProduto);
					// !##Nota Simples p/ Guru Simpels
					if (cstPadrao.isSimples() && cstProduto.isSimples()) {
						// CSOSN 101, 102 and 103 take the filial's default. CSOSN 900 leaves both
						// classes unset, and any other keeps its own code for contributors and the
						// default for non-contributors.
						if (CST_ICMS.equals(cstProduto, CST_ICMS.CSOSN_101, CST_ICMS.CSOSN_102, CST_ICMS.CSOSN_103)) {
							produto.setClasstributariaId(cstPadrao.getJkaw3Cod());
							produto.setClasstributariaNaoContribuinteId(cstPadrao.getJkaw3Cod());
						} else if (!CST_ICMS.equals(cstProduto, CST_ICMS.CSOSN_900)) {
							produto.setClasstributariaId(cstProduto.getJkaw3Cod());
							produto.setClasstributariaNaoContribuinteId(cstPadrao.getJkaw3Cod());
						}

					}
					// ##!Nota Normal p/ Guru Normal
					else if (!cstPadrao.isSimples() && !cstProduto.isSimples()) {
						// Both regimes normal: the note item's CST is used as it stands.
						produto.setClasstributariaId(cstProduto.getJkaw3Cod());
						produto.setClasstributariaNaoContribuinteId(cstProduto.getJkaw3Cod());
					}
					// !##Nota Normal p/ Guru Simples
					else if (cstPadrao.isSimples() && !cstProduto.isSimples()) {
						// CST 010 and 060 map to CSOSN 500, CST 000 takes the filial's default,
						// CST 090 leaves the classes unset, and any other CST keeps its own code.
						if (CST_ICMS.equals(cstProduto, CST_ICMS.ICMS_010, CST_ICMS.ICMS_060)) {
							produto.setClasstributariaId(CST_ICMS.CSOSN_500.getJkaw3Cod());
							produto.setClasstributariaNaoContribuinteId(CST_ICMS.CSOSN_500.getJkaw3Cod());
						} else if (CST_ICMS.equals(cstProduto, CST_ICMS.ICMS_000)) {
							produto.setClasstributariaId(cstPadrao.getJkaw3Cod());
							produto.setClasstributariaNaoContribuinteId(cstPadrao.getJkaw3Cod());
						} else if (!CST_ICMS.equals(cstProduto, CST_ICMS.ICMS_090)) {
							produto.setClasstributariaId(cstProduto.getJkaw3Cod());
							produto.setClasstributariaNaoContribuinteId(cstProduto.getJkaw3Cod());
						}

					}
					// ##!Nota Simples p/ Guru Normal
					else if (!cstPadrao.isSimples() && cstProduto.isSimples()) {
						// CSOSN 500 maps to CST 010; any other CSOSN keeps its own code.
						if (CST_ICMS.equals(cstProduto, CST_ICMS.CSOSN_500)) {// 500 ou outro
							produto.setClasstributariaId(CST_ICMS.ICMS_010.getJkaw3Cod());
							produto.setClasstributariaNaoContribuinteId(CST_ICMS.ICMS_010.getJkaw3Cod());
						} else {
							produto.setClasstributariaId(cstProduto.getJkaw3Cod());
							produto.setClasstributariaNaoContribuinteId(cstProduto.getJkaw3Cod());
						}
					}
					// Outro CSTS
					else if (cstPadrao.isSimples() || cstProduto.isSimples()) {
						if (!(outro.equals(CST_ICMS.ICMS_020))) {
							produto.setClasstributariaId(outro.getJkaw3Cod());
							produto.setClasstributariaNaoContribuinteId(outro.getJkaw3Cod());
						} else {
							produto.setClasstributariaId(cstPadrao.getJkaw3Cod());
							produto.setClasstributariaNaoContribuinteId(cstPadrao.getJkaw3Cod());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			produto = setNcm(produto, item);
			produto = adicionaRef(produto, item);
			// The CFOP's first digit is dropped, so both classes hold the last three digits.
			// Example: "5102" gives "102"; a null CFOP gives null.
			produto.setClassfiscalId(StringUtils.substring(item.getProduto().getCfop(), 1, 4));
			produto.setClassfiscalEntradaId(StringUtils.substring(item.getProduto().getCfop(), 1, 4));
			// Both ICMS and ICMS-ST base modes are fixed at "3" for every product classified here.
			produto.setModalidadeBcIcms("3");

			produto.setModalidadeBcIcmsSt("3");
		}
		return produto;
	}

	/**
	 * Left-pads the NCM with zeros to eight digits and stores it in both NCM fields. Example:
	 * "1234567" becomes "01234567"; a null NCM stays null.
	 */
	private FatProduto setNcm(FatProduto produto, NFNotaInfoItem item) {
		String ncm = StringUtils.leftPad(item.getProduto().getNcm(), 8, "0");
		produto.setClasstipiCodigonbm(ncm);
		produto.setNcmTabela(ncm);
		return produto;
	}

	/**
	 * Returns the CST of the first ICMS group present, checked in the order below. With no group,
	 * or when the item has no tax or ICMS block (the resulting exception is printed), it returns
	 * CSOSN 102.
	 */
	public CST_ICMS getCst(NFNotaInfoItem item) {
		CST_ICMS cst_ICMS = CST_ICMS.CSOSN_102;
		try {
			if (item.getImposto().getIcms().getIcms00() != null) {
				cst_ICMS = CST_ICMS.ICMS_000;
			} else if (item.getImposto().getIcms().getIcms10() != null) {
				cst_ICMS = CST_ICMS.ICMS_010;
			} else if (item.getImposto().getIcms().getIcms20() != null) {
				cst_ICMS = CST_ICMS.ICMS_020;
			} else if (item.getImposto().getIcms().getIcms30() != null) {
				cst_ICMS = CST_ICMS.ICMS_030;
			} else if (item.getImposto().getIcms().getIcms40() != null) {
				cst_ICMS = CST_ICMS.ICMS_040;
			} else if (item.getImposto().getIcms().getIcms51() != null) {
				cst_ICMS = CST_ICMS.ICMS_051;
			} else if (item.getImposto().getIcms().getIcms60() != null) {
				cst_ICMS = CST_ICMS.ICMS_060;
			} else if (item.getImposto().getIcms().getIcms70() != null) {
				cst_ICMS = CST_ICMS.ICMS_070;
			} else if (item.getImposto().getIcms().getIcms90() != null) {
				cst_ICMS = CST_ICMS.ICMS_090;
			} else if (item.getImposto().getIcms().getIcmssn101() != null) {
				cst_ICMS = CST_ICMS.CSOSN_101;
			} else if (item.getImposto().getIcms().getIcmssn102() != null) {
				cst_ICMS = CST_ICMS.CSOSN_102;
			} else if (item.getImposto().getIcms().getIcmssn201() != null) {
				cst_ICMS = CST_ICMS.CSOSN_201;
			} else if (item.getImposto().getIcms().getIcmssn202() != null) {
				cst_ICMS = CST_ICMS.CSOSN_202;
			} else if (item.getImposto().getIcms().getIcmssn500() != null) {
				cst_ICMS = CST_ICMS.CSOSN_500;
			} else if (item.getImposto().getIcms().getIcmssn900() != null) {
				cst_ICMS = CST_ICMS.CSOSN_900;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cst_ICMS;

	}

	/**
	 * Stores the note's emitter and recipient, then merges the note's items into the map under the
	 * emitter's key. Returns false, printing the error, when any step throws.
	 */
	public boolean importaNota(NFNotaProcessada nota, Map<String, TreeSet<NFNotaInfoItem>> map, FatSerie fatSerie,
			Integer cadFilialId) {
		try {
			CadCadastro emitente = importaEmitente(nota.getNota().getInfo().getEmitente(), cadFilialId);
			importaDestinatario(nota.getNota().getInfo().getDestinatario(), cadFilialId);

			// Items are ordered and deduplicated by supplier code plus "-barcode" when the barcode
			// is not blank. Example: two items "A1-789" collapse into one, while "A1" and "A1-789"
			// stay separate.
			Comparator<NFNotaInfoItem> byCode = (nf1, nf2) -> ((nf1.getProduto().getCodigo()
					+ (StringUtils.isNotBlank(nf1.getProduto().getCodigoDeBarras())
							? "-" + nf1.getProduto().getCodigoDeBarras()
							: ""))
							.compareTo(nf2.getProduto().getCodigo() + (StringUtils
									.isNotBlank(nf2.getProduto().getCodigoDeBarras())
											? "-" + nf2.getProduto().getCodigoDeBarras()
											: "")));
			TreeSet<NFNotaInfoItem> its = new TreeSet<NFNotaInfoItem>(byCode);
			// The new note's items go in first, so on a key clash a TreeSet keeps them and drops
			// the older entry from the map.
			its.addAll(nota.getNota().getInfo().getItens());
			// importaEmitente returns null for an emitter with no CNPJ and no CPF; getKey then
			// throws, and the method returns false.
			String key = getKey(emitente);
			Set<NFNotaInfoItem> old = map.getOrDefault(key, its);
			its.addAll(old);
			map.put(key, its);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Returns the emitter's raw CPF when present, else its raw CNPJ; a null emitter, or one with
	 * both blank, gives the placeholder "000.000.000-00".
	 */
	private String getCpfOrCnpj(NFNotaInfoEmitente emitente) {
		String key = "000.000.000-00";
		if (!(emitente == null
				|| (StringUtils.isBlank(emitente.getCpf()) && StringUtils.isBlank(emitente.getCnpj())))) {
			if (StringUtils.isNotBlank(emitente.getCpf())) {
				return emitente.getCpf();
			}
			if (StringUtils.isNotBlank(emitente.getCnpj())) {
				return emitente.getCnpj();
			}
			return MaskFieldUtil.cpfCnpjMask(key);
		}
		return key;
	}

	/**
	 * Map key for importaNota: masked federal registration, "-", masked CPF, both read from the
	 * stored record.
	 */
	private String getKey(CadCadastro cadCadastro) {
		return MaskFieldUtil.cpfCnpjMask(cadCadastro.getInscricaoFederal()) + "-"
				+ MaskFieldUtil.cpfCnpjMask(cadCadastro.getCpf());
	}

	/**
	 * Builds a CNPJ-CPF key in which only one side is taken from the emitter, CPF first; the other
	 * side keeps its all-zero placeholder. Both sides are masked.
	 */
	private String getCpfAndCnpj(NFNotaInfoEmitente emitente) {
		String cnpj = "00.000.000/0000-00";
		String cpf = "000.000.000-00";
		String key = cnpj + "-" + cpf;
		if (!(emitente == null
				|| (StringUtils.isBlank(emitente.getCpf()) && StringUtils.isBlank(emitente.getCnpj())))) {
			if (StringUtils.isNotBlank(emitente.getCpf())) {
				cpf = emitente.getCpf();
			} else if (StringUtils.isNotBlank(emitente.getCnpj())) {
				cnpj = emitente.getCnpj();
			}
			return MaskFieldUtil.cpfCnpjMask(cnpj) + "-" + MaskFieldUtil.cpfCnpjMask(cpf);
		}
		return key;
	}

	/**
	 * Returns the stored record for the emitter when the strict unique-key lookup finds one, else
	 * creates and saves a record marked as both client and supplier. Returns null when the emitter
	 * is null or has neither CNPJ nor CPF.
	 */
	public CadCadastro importaEmitente(NFNotaInfoEmitente emitente, Integer filialId) {

		CadCadastro toSave = null;
		if (!(emitente == null || (emitente.getCnpj() == null && emitente.getCpf() == null))) {

			// The side missing from the note gets a zero placeholder, so the unique-key lookup
			// always receives both a CNPJ and a CPF.
			boolean isJuridica = emitente.getCnpj() != null;
			String cpf = MaskFieldUtil
					.cpfCnpjMask(emitente.getCpf() != null ? emitente.getCpf() : "000.000.000-00");
			String cnpj = MaskFieldUtil
					.cpfCnpjMask(emitente.getCnpj() != null ? emitente.getCnpj() : "00.000.000/0000-00");

			CadCadastro cadCadastro = cadastroQueryService.findByUKStrict(cnpj, cpf,
					emitente.getInscricaoEstadual());
			if (cadCadastro != null) {
				return cadCadastro;
			}

			toSave = new CadCadastro();
			toSave.setPessoa(isJuridica ? StringUtils.capitalize(TipoPessoa.JURIDICA.name().toLowerCase())
					: StringUtils.capitalize(TipoPessoa.FISICA.name().toLowerCase()));
			toSave.setCliente(true);
			toSave.setFornecedor(true);
			toSave.setRazaoSocial(StringUtils.upperCase(emitente.getRazaoSocial()));
			toSave.setCep(Try.ofFailable(() -> emitente.getEndereco().getCep()).orElse(""));
			toSave.setEndereco(Try.ofFailable(() -> emitente.getEndereco().getLogradouro()).orElse(""));
			toSave.setComplemento(Try.ofFailable(() -> emitente.getEndereco().getComplemento()).orElse(""));

			// The filial gives the fallback municipality. The findAll fallback runs eagerly even
			// when the requested filial exists.
			CadFilial cadFilial = cadFilialRepository.findById(filialId)
					.orElse(cadFilialRepository.findAll().stream().findFirst().orElse(new CadFilial()));
			// The note's municipality code is parsed as an integer; a missing or unparseable code
			// falls back to the filial's IBGE code.
			Integer cod = NumberUtils.toInt(
					Try.ofFailable(() -> emitente.getEndereco().getCodigoMunicipio())
							.orElse(cadFilial.getCadMun().getCodigoibge() + ""),
					cadFilial.getCadMun().getCodigoibge());
			// First non-district municipality with that code, else the one with code 4101705.
			// Because orElse is eager, that code is looked up, and must resolve, even when the
			// first lookup finds a match.
			toSave.setCadMun(
					cadMunRepository.findByCodigoibgeAndDistritoFalse(cod).stream().findFirst().orElse(cadMunQueryService
							.getByCodigo(4101705).get()));
			toSave.setUf(Try.ofFailable(() -> emitente.getEndereco().getUf()).orElse(""));

			toSave.setBairro(Try.ofFailable(() -> emitente.getEndereco().getBairro()).orElse(""));
			// The street number is cut to its first 8 characters.
			toSave.setNumero(StringUtils.substring(
					Try.ofFailable(() -> emitente.getEndereco().getNumero()).orElse(""), 0, 8));

			// The trade name repeats the upper-cased company name, or the note's trade name when
			// the company name is empty.
			toSave.setNomeFantasia(StringUtils.upperCase(StringUtils.isEmpty(emitente.getRazaoSocial())
					? emitente.getNomeFantasia()
					: emitente.getRazaoSocial()));
			// Only a legal entity stores IE and CNPJ, so ICMS contributor is "Sim" only for a
			// legal entity with a non-blank IE.
			if (isJuridica) {
				toSave.setInscricaoEstadual(emitente.getInscricaoEstadual());
				toSave.setInscricaoFederal(cnpj);
			} else {
				toSave.setCpf(cpf);
			}
			toSave.setCodigo(null);
			toSave.setCadCadastroGrupo(cadastroGrupoRepository.findAll().stream().findFirst().orElse(null));
			toSave.setContribuinteIcms(StringUtils.isNotBlank(toSave.getInscricaoEstadual()) && isJuridica ? "Sim"
					: "Nao");
			toSave = cadCadastroRepository.saveAndFlush(toSave);
		}
		return toSave;
	}

	/**
	 * Same flow as importaEmitente, with these differences: the non-strict unique-key lookup, a
	 * masked CEP defaulting to "00000-000", the e-mail, and the trade name always equal to the
	 * company name. Returns null when the recipient is null or has neither CNPJ nor CPF.
	 */
	public CadCadastro importaDestinatario(NFNotaInfoDestinatario destinatario, Integer filialId) {
		CadCadastro toSave = null;

		if (!(destinatario == null || (destinatario.getCnpj() == null && destinatario.getCpf() == null))) {

			boolean isJuridica = destinatario.getCnpj() != null;
			String cpf = MaskFieldUtil
					.cpfCnpjMask(destinatario.getCpf() != null ? destinatario.getCpf() : "000.000.000-00");
			String cnpj = MaskFieldUtil.cpfCnpjMask(
					destinatario.getCnpj() != null ? destinatario.getCnpj() : "00.000.000/0000-00");

			CadCadastro cadCadastro = cadastroQueryService.findByUK(cnpj, cpf,
					destinatario.getInscricaoEstadual());
			if (cadCadastro != null) {
				return cadCadastro;
			}

			toSave = new CadCadastro();
			toSave.setPessoa(isJuridica ? StringUtils.capitalize(TipoPessoa.JURIDICA.name().toLowerCase())
					: StringUtils.capitalize(TipoPessoa.FISICA.name().toLowerCase()));
			toSave.setCliente(true);
			toSave.setFornecedor(true);
			toSave.setRazaoSocial(StringUtils.upperCase(destinatario.getRazaoSocial()));
			toSave.setCep(MaskFieldUtil.getMaskCep(Try.ofFailable(() -> destinatario.getEndereco().getCep())
					.orElse("00000-000")));
			toSave.setEndereco(Try.ofFailable(() -> destinatario.getEndereco().getLogradouro()).orElse(""));
			toSave.setComplemento(
					Try.ofFailable(() -> destinatario.getEndereco().getComplemento()).orElse(""));
			CadFilial cadFilial = cadFilialRepository.findById(filialId)
					.orElse(cadFilialRepository.findAll().stream().findFirst().orElse(new CadFilial()));
			Integer cod = NumberUtils.toInt(
					Try.ofFailable(() -> destinatario.getEndereco().getCodigoMunicipio())
							.orElse(cadFilial.getCadMun().getCodigoibge() + ""),
					cadFilial.getCadMun().getCodigoibge());
			toSave.setCadMun(
					cadMunRepository.findByCodigoibgeAndDistritoFalse(cod).stream().findFirst().orElse(cadMunQueryService
							.getByCodigo(4101705).get()));
			toSave.setUf(Try.ofFailable(() -> destinatario.getEndereco().getUf()).orElse(""));

			toSave.setBairro(Try.ofFailable(() -> destinatario.getEndereco().getBairro()).orElse(""));
			// Truncation to 8 characters runs inside the Try, so a missing address gives "".
			toSave.setNumero(Try.ofFailable(
					() -> StringUtils.substring(destinatario.getEndereco().getNumero(), 0, 8))
					.orElse(""));
			toSave.setNomeFantasia(StringUtils.upperCase(destinatario.getRazaoSocial()));

			toSave.setEmail(destinatario.getEmail());

			if (isJuridica) {
				toSave.setInscricaoEstadual(destinatario.getInscricaoEstadual());
				toSave.setInscricaoFederal(cnpj);
			} else {
				toSave.setCpf(cpf);
			}

			toSave.setCadCadastroGrupo(cadastroGrupoRepository.findAll().stream().findFirst().orElse(null));
			toSave.setContribuinteIcms(StringUtils.isNotBlank(toSave.getInscricaoEstadual()) && isJuridica ? "Sim"
					: "Nao");
			toSave = cadCadastroRepository.saveAndFlush(toSave);
		}

		return toSave;

	}

	/**
	 * Copies additional information, freight mode, the first volume, the carrier and the vehicle
	 * plate onto the header, and stores the vehicle. It runs before the header's first save, so an
	 * exception here skips that save in importaLancamento.
	 */
	private FatDoctoC lancamentoOutros(FatDoctoC lancamento, NFNotaProcessada nota) {

		NFNota n = nota.getNota();
		NFNotaInfo info = n.getInfo();

		NFNotaInfoInformacoesAdicionais adicionais = info.getInformacoesAdicionais();
		if (adicionais != null) {
			lancamento.setDadosadicionais(adicionais.getInformacoesAdicionaisInteresseFisco());
			lancamento.setDadosadicionaiscontribuinte(
					adicionais.getInformacoesComplementaresInteresseContribuinte());
		}

		NFNotaInfoTransporte transporte = info.getTransporte();
		// The transport block and its freight mode are read without a null check; an exception
		// here reaches importaLancamento's catch.
		lancamento.setFrete(
				NFModalidadeFrete.valueOfCodigo(transporte.getModalidadeFrete().getCodigo()).getCodigo());
		if (transporte.getVolumes() != null) {
			// Only the first volume is copied; an empty list uses a blank volume. Missing weights
			// stay null, and a missing volume count defaults to 1.
			NFNotaInfoVolume infoVolume = transporte.getVolumes().stream().findFirst()
					.orElse(new NFNotaInfoVolume());

			lancamento.setMarca(StringUtils.defaultString(infoVolume.getMarca()));
			lancamento.setPesobruto(NumberUtils.createBigDecimal(infoVolume.getPesoBruto()));
			lancamento.setPesoliquido(NumberUtils.createBigDecimal(infoVolume.getPesoLiquido()));
			lancamento.setVolumes(new BigDecimal(ObjectUtils.defaultIfNull(
			        infoVolume.getQuantidadeVolumesTransportados(), BigInteger.ONE)));
			lancamento.setEspecie(StringUtils.defaultString(infoVolume.getEspecieVolumesTransportados()));
		}

		// Placeholder plate used when the note has no vehicle or is not model NFE, so one shared
		// vehicle record is reused for all such notes.
		String placa = "###-####";

		// Carrier and vehicle data are read only for model NFE notes.
		if (info.getIdentificacao().getModelo().equals(DFModelo.NFE)) {

			NFNotaInfoTransportador infoTransportador = transporte.getTransportador();
			// A carrier is imported only when it has a company name; a failure is printed and the
			// header is saved without a carrier.
			if (infoTransportador != null && StringUtils.isNotBlank(infoTransportador.getRazaoSocial())) {
				try {
					CadCadastro transportador = importaTransportador(infoTransportador);
					if (transportador != null)
						lancamento.setCadCadastroTransp(transportador);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			NFNotaInfoVeiculo veiculo = transporte.getVeiculo();
			if (veiculo != null) {
				placa = veiculo.getPlacaVeiculo();
				lancamento.setTranspPlacaveiculo(placa);
				lancamento.setTranspUfveiculo(veiculo.getUf());
			}

		}
		// The vehicle is found by plate or created, then saved, and its id is linked to the
		// header; this runs for every note, placeholder plate included.
		lancamento.setCadVeiculoId(cadVeiculoCommandService
				.saveOrUpdate(cadVeiculoQueryService.findByPlaca(placa).orElse(new CadVeiculo(placa))).getId());

		return lancamento;
	}

	/**
	 * For each note, finds or creates the vehicle by plate, using the placeholder when the note
	 * has none, and saves it. A note with no transport block throws and ends the loop.
	 */
	public void salvaVeiculosByNotas(List<NFNota> notas) {

		notas.forEach(nota -> {
			String placa = "###-####";
			NFNotaInfo info = nota.getInfo();
			NFNotaInfoTransporte transporte = info.getTransporte();

			NFNotaInfoVeiculo veiculo = transporte.getVeiculo();
			if (veiculo != null) {
				placa = veiculo.getPlacaVeiculo();
			}
			cadVeiculoCommandService.saveOrUpdate(
					cadVeiculoQueryService.findByPlaca(placa).orElse(new CadVeiculo(placa)));
		});

	}

	/**
	 * Returns the stored carrier matching the unique key, or creates one flagged only as carrier,
	 * not as client or supplier. The address comes only from the note's address text, and returns
	 * null when neither CNPJ nor CPF is present.
	 */
	private CadCadastro importaTransportador(NFNotaInfoTransportador infoTransportador) {
		CadCadastro toSave = null;

		CadMun cadMun = null;

		if (!(infoTransportador == null
				|| (infoTransportador.getCnpj() == null && infoTransportador.getCpf() == null))) {

			boolean isJuridica = infoTransportador.getCnpj() != null;
			String cpf = MaskFieldUtil.cpfCnpjMask(
					infoTransportador.getCpf() != null ? infoTransportador.getCpf() : "000.000.000-00");
			String cnpj = MaskFieldUtil.cpfCnpjMask(infoTransportador.getCnpj() != null
					? infoTransportador.getCnpj()
					: "00.000.000/0000-00");

			CadCadastro cadCadastro = cadastroQueryService.findByUK(cnpj, cpf,
					infoTransportador.getInscricaoEstadual());
			if (cadCadastro != null) {
				return cadCadastro;
			}

			toSave = new CadCadastro();
			toSave.setPessoa(isJuridica ? StringUtils.capitalize(TipoPessoa.JURIDICA.name().toLowerCase())
					: StringUtils.capitalize(TipoPessoa.FISICA.name().toLowerCase()));
			toSave.setTransportador(true);
			toSave.setRazaoSocial(StringUtils.upperCase(infoTransportador.getRazaoSocial()));
			toSave.setNomeFantasia(StringUtils.upperCase(infoTransportador.getRazaoSocial()));

			toSave.setEndereco(StringUtils.defaultString(infoTransportador.getEnderecoComplemento()));

			// A missing UF defaults to "PR" and is used both for the municipality lookup and for
			// the stored record.
			String uf = StringUtils.defaultString(infoTransportador.getUf(), "PR");
			if (StringUtils.isNotBlank(infoTransportador.getNomeMunicipio())) {
				// The municipality is looked up by name and UF only when a name is given, with
				// code 4101705 as fallback; that fallback is evaluated eagerly.
				cadMun = Optional.ofNullable(
						cadMunQueryService
								.findAnyByMunicipioAndUf(infoTransportador.getNomeMunicipio(), uf))
						.orElse(cadMunQueryService.getByCodigo(4101705).get());
				toSave.setCadMun(cadMun);
			}
			toSave.setUf(uf);

			if (isJuridica) {
				toSave.setInscricaoEstadual(infoTransportador.getInscricaoEstadual());
				toSave.setInscricaoFederal(cnpj);
			} else {
				toSave.setCpf(cpf);
			}

			toSave.setCadCadastroGrupo(cadastroGrupoRepository.findAll().stream().findFirst().orElse(null));
			toSave = cadCadastroRepository.saveAndFlush(toSave);
		}

		return toSave;
	}

	/**
	 * Adds a note item to the header: resolves or imports the product, then adds to the existing
	 * line for the same header and product or starts a new one, and saves it. Repeated products in
	 * one note therefore merge into a single line with summed values.
	 */
	private FatDoctoI fatDoctoIByNotaItem(NFNotaInfoItem item, FatDoctoC doctoC, int emitente,
			CadCadastro destinatario) {

		// The emitter id must exist, since a null record throws; the key uses the stored, masked
		// federal registration and CPF, the same form importaEmitente saved.
		CadCadastro cad = cadCadastroRepository.findById(emitente).orElse(null);
		String key = cad.getInscricaoFederal() + "-" + cad.getCpf();
		ProdutoAlternativo produtoAlternativo = getProdutoAlternativoByNfNotaItem(item, key);

		if (produtoAlternativo.getId() == 0) {

			// An alias with id 0 was not stored yet, so the product is imported first, using the
			// header's series and emission date and the current implantation flag.
			produtoAlternativo = importaProduto(produtoAlternativo, doctoC.getFatTransacao(),
					fatSerieRepository.findById(Integer.valueOf(doctoC.getSerieId())).orElse(null),
					doctoC.getEmissao(), ImportacaoService.IMPLANTA);
		}

		FatDoctoIPK fatDoctoIPK = new FatDoctoIPK(doctoC, produtoAlternativo.getProduto());
		Optional<FatDoctoI> exists = Optional.empty();
		try {
			// A failed lookup is logged with the product's barcode and alias code, and then
			// treated as a missing line.
			exists = fatDoctoIQueryService.getOne(fatDoctoIPK);
		
		} catch (Exception e) {
			FatProduto fatProduto = produtoAlternativo.getProduto();
			logger.debug(fatProduto.getCodigobarra1() + " - " + produtoAlternativo.getCodigoAlternativo() + " - "
					+ item.getProduto().getDescricao());
		}

		// The sums below add to the line's current values, so a new line must start with non-null
		// totals and quantity.
		FatDoctoI fatDoctoI = exists.orElse(new FatDoctoI(doctoC, produtoAlternativo.getProduto()));

		Date inclusaoData = new Date();
		fatDoctoI.setDatainclusao(inclusaoData);
		String desc = item.getProduto().getValorDesconto();
		// A blank discount counts as zero.
		BigDecimal desconto = new BigDecimal(StringUtils.isBlank(desc) ? "0" : desc);

		fatDoctoI.setHorainclusao(new Time(inclusaoData.getTime()));

		// Totals accumulate across merged items. Example: a stored 20.00 plus an item of 45.00
		// with 5.00 discount gives a gross 65.00 and adds 40.00 to the net total.
		fatDoctoI.setValorTotal(
				fatDoctoI.getValorTotal().add(new BigDecimal(item.getProduto().getValorTotalBruto())));
		System.out.println("VALOR TOTAL ITEM:" + fatDoctoI.getValorTotal());
		fatDoctoI.setValorTotalLiquido(fatDoctoI.getValorTotalLiquido()
				.add(new BigDecimal(item.getProduto().getValorTotalBruto()).subtract(desconto)));
		
		System.out.println("VALOR TOTAL Liquido ITEM:" + fatDoctoI.getValorTotalLiquido());
		
		BigDecimal qtdeItem = new BigDecimal(item.getProduto().getQuantidadeComercial());
		// Weighted unit price over the quantity already on the line and the incoming quantity. The
		// divide runs before qtde is increased below, so it still sees the old quantity.
		// Example: a stored 2 units at 10.00 plus an incoming 3 at 15.00 gives (20 + 45) / 5 =
		// 13.000000. If both quantities are zero the divide throws ArithmeticException. The item
		// loop in importaLancamento catches it, and this item is not saved.
		BigDecimal vlUnitario = new BigDecimal(item.getProduto().getValorUnitario());

		// media ponderada do valor unitario com o que ja estava lancado
		fatDoctoI.setValorUnitario(fatDoctoI.getValorUnitario().multiply(fatDoctoI.getQtde())
				.add(vlUnitario.multiply(qtdeItem))
				.divide(fatDoctoI.getQtde().add(qtdeItem), 6, RoundingMode.HALF_DOWN));

		fatDoctoI.setQtde(fatDoctoI.getQtde().add(qtdeItem));
		// The net unit price is the accumulated net total over the new quantity, to 6 places.
		// Example: 60.00 over 5 units gives 12.000000.
		fatDoctoI.setValorUnitarioLiquido(
				fatDoctoI.getValorTotalLiquido().divide(fatDoctoI.getQtde(), 6, RoundingMode.HALF_DOWN));

		// Discount fraction over the accumulated totals. Example: 65.00 gross and 60.00 net give 5
		// / 65 = 0.076923, stored as 7.692300 percent. A zero gross total throws
		// ArithmeticException, and the item is not saved.
		BigDecimal descPer = fatDoctoI.getValorTotal().subtract(fatDoctoI.getValorTotalLiquido())
				.divide(fatDoctoI.getValorTotal(), 6, RoundingMode.HALF_DOWN);
		fatDoctoI.setDescPercUnitario(descPer.multiply(BigDecimal.valueOf(100)));

		// Example: 0.076923 times a unit price of 13.000000 gives a unit discount of 0.999999.
		fatDoctoI.setDescValorUnitario(descPer.multiply(fatDoctoI.getValorUnitario()));

		// Expenses, freight and insurance are replaced, not added, so a merged line holds the last
		// item's amounts.
		String despAces = item.getProduto().getValorOutrasDespesasAcessorias();
		fatDoctoI.setTotalDespAces(new BigDecimal(StringUtils.isBlank(despAces) ? "0" : despAces));
		String frete = item.getProduto().getValorFrete();
		fatDoctoI.setTotalFrete(new BigDecimal(StringUtils.isBlank(frete) ? "0" : frete));
		String seguro = item.getProduto().getValorSeguro();
		fatDoctoI.setTotalSeguro(new BigDecimal(StringUtils.isBlank(seguro) ? "0" : seguro));

		// Entry order and sequence take the item number; a merged line ends with the last item's
		// number.
		fatDoctoI.setOrdemdigitacao(item.getNumeroItem());

		fatDoctoI.setSeqInclusao(new Long(item.getNumeroItem()));

		NFNotaInfoItemImposto imposto = item.getImposto();
		fatDoctoI.setIpiDigitacaomanual(true);
		fatDoctoI.setIcmsDigitacaomanual(true);
		fatDoctoI.setFunruralDigitacaomanual(true);
		fatDoctoI.setIrfDigitacaomanual(true);
		fatDoctoI.setIssDigitacaomanual(true);

		// Vehicle items copy the vehicle data onto the line and store a vehicle record owned by
		// the recipient. A failure saving the vehicle is logged, and the line is still saved.
		if (item.getProduto().getVeiculo() != null) {
			NFNotaInfoItemProdutoVeiculo nfNotaInfoItemProdutoVeiculo = item.getProduto().getVeiculo();
			fatDoctoI.setTipoOperacao(nfNotaInfoItemProdutoVeiculo.getTipoOperacao());
			fatDoctoI.setChassi(nfNotaInfoItemProdutoVeiculo.getChassi());
			fatDoctoI.setCodigoCor(nfNotaInfoItemProdutoVeiculo.getCodigoCor());
			fatDoctoI.setDescricaoCor(nfNotaInfoItemProdutoVeiculo.getDescricaoCor());
			fatDoctoI.setNumeroSerie(nfNotaInfoItemProdutoVeiculo.getNumeroSerie());
			fatDoctoI.setTipoCombustivel(nfNotaInfoItemProdutoVeiculo.getTipoCombustivel());
			fatDoctoI.setNumeroMotor(nfNotaInfoItemProdutoVeiculo.getNumeroMotor());
			fatDoctoI.setAnoFabricacao(nfNotaInfoItemProdutoVeiculo.getAnoFabricacao());
			fatDoctoI.setAnoModeloFabricacao(nfNotaInfoItemProdutoVeiculo.getAnoModeloFabricacao());
			fatDoctoI.setTipoPintura(nfNotaInfoItemProdutoVeiculo.getTipoPintura());
			fatDoctoI.setCodigoMarcaModelo(nfNotaInfoItemProdutoVeiculo.getCodigoMarcaModelo());
			fatDoctoI.setRestricao(nfNotaInfoItemProdutoVeiculo.getRestricao());

			// salvar veículo associado a nota
			try {
				logger.debug("Salvando veículo com chassi: " + nfNotaInfoItemProdutoVeiculo.getChassi());
				CadVeiculo cadVeiculo = new CadVeiculo();
				cadVeiculo.setDescricaoVeiculo(StringUtils.truncate(item.getProduto().getDescricao(), 40));
				cadVeiculo.setChassi(nfNotaInfoItemProdutoVeiculo.getChassi());
				cadVeiculo.setCodigoCor(nfNotaInfoItemProdutoVeiculo.getCodigoCor());
				cadVeiculo.setNumeroSerie(nfNotaInfoItemProdutoVeiculo.getNumeroSerie());
				cadVeiculo.setTipoCombustivel(nfNotaInfoItemProdutoVeiculo.getTipoCombustivel());

				cadVeiculo.setNumeroMotor(nfNotaInfoItemProdutoVeiculo.getNumeroMotor());
				cadVeiculo.setTipoPintura(nfNotaInfoItemProdutoVeiculo.getTipoPintura());
				cadVeiculo.setCodigoMarcaModelo(nfNotaInfoItemProdutoVeiculo.getCodigoMarcaModelo());
				cadVeiculo.setRestricao(nfNotaInfoItemProdutoVeiculo.getRestricao());

				cadVeiculo.setPotencia(nfNotaInfoItemProdutoVeiculo.getPotencia());
				cadVeiculo.setCilindrada(nfNotaInfoItemProdutoVeiculo.getCilindrada());
				cadVeiculo.setDistanciaEntreEixos(nfNotaInfoItemProdutoVeiculo.getDistanciaEntreEixos());
				cadVeiculo.setTipoVeiculo(nfNotaInfoItemProdutoVeiculo.getTipoVeiculo());
				cadVeiculo.setEspecieVeiculo(nfNotaInfoItemProdutoVeiculo.getEspecieVeiculo());
				cadVeiculo.setCondicaoChassi(nfNotaInfoItemProdutoVeiculo.getCondicaoChassi());

				cadVeiculo.setCondicao(nfNotaInfoItemProdutoVeiculo.getCondicao());
				cadVeiculo.setLotacao(nfNotaInfoItemProdutoVeiculo.getLotacao());
				cadVeiculo.setCapacidadeMaximaTracao(new BigDecimal(
						Try.ofFailable(() -> nfNotaInfoItemProdutoVeiculo.getCapacidadeMaximaTracao())
								.orElse("0")));
				cadVeiculo.setPesoBruto(new BigDecimal(
						Try.ofFailable(() -> nfNotaInfoItemProdutoVeiculo.getPesoBruto()).orElse("0")));
				cadVeiculo.setPesoLiquido(new BigDecimal(
						Try.ofFailable(() -> nfNotaInfoItemProdutoVeiculo.getPesoLiquido()).orElse("0")));
				cadVeiculo.setDescricaoCor(nfNotaInfoItemProdutoVeiculo.getDescricaoCor());
				cadVeiculo.setAno(nfNotaInfoItemProdutoVeiculo.getAnoFabricacao());
				cadVeiculo.setModelo(nfNotaInfoItemProdutoVeiculo.getAnoModeloFabricacao());
				// A null recipient throws here, which only skips the vehicle record.
				cadVeiculo.setCadCadastroIdProprietario(destinatario.getId());
				cadVeiculo.setTipoOperacao(nfNotaInfoItemProdutoVeiculo.getTipoOperacao());
				cadVeiculo.setCorDENATRAN(nfNotaInfoItemProdutoVeiculo.getCorDENATRAN());
				cadVeiculo.setFilial(doctoC.getFilial());
				cadVeiculo.setFatProduto(produtoAlternativo.getProduto());

				// Looks for a vehicle with the same chassis in the header's filial, falling back
				// to the new record when the lookup fails or finds none, and merges in the values
				// built above before saving.
				cadVeiculoCommandService.saveOrUpdate(Try
						.ofFailable(
								() -> cadVeiculoQueryService
										.findByChassiAndFilialId(cadVeiculo.getChassi(),
												cadVeiculo.getFilial().getId())
										.orElse(cadVeiculo))
						.orElse(cadVeiculo).merge(cadVeiculo));

			} catch (Exception e) {
				e.printStackTrace();
				logger.error("ERRO AO SALVAR VEÍCULO COM CHASSI: " + nfNotaInfoItemProdutoVeiculo.getChassi());
			}

		}

		if (imposto != null) {

			if (imposto.getCofins() != null && imposto.getCofins().getAliquota() != null) {
				// Amounts are null-safe: a missing stored amount starts at zero, and a missing note
				// value adds "0". The rate is the item's own, not a sum.
				fatDoctoI.setCofinsPerc(new BigDecimal(ObjectUtils
						.defaultIfNull(imposto.getCofins().getAliquota().getPercentualAliquota(), "0")));
				fatDoctoI.setCofinsValor(ObjectUtils.defaultIfNull(fatDoctoI.getCofinsValor(), BigDecimal.ZERO)
						.add(new BigDecimal(
								ObjectUtils.defaultIfNull(imposto.getCofins().getAliquota().getValor(), "0"))));
				fatDoctoI.setCofinsBasecalculo(
						ObjectUtils.defaultIfNull(fatDoctoI.getCofinsBasecalculo(), BigDecimal.ZERO)
								.add(new BigDecimal(ObjectUtils.defaultIfNull(
										imposto.getCofins().getAliquota().getValorBaseCalculo(), "0"))));
			}

			// IPI is read only from the taxed group; base and value accumulate on merged lines,
			// while the rate is replaced by the item's.
			if (imposto.getIpi() != null && imposto.getIpi().getTributado() != null) {
				fatDoctoI.setIpiBasecalculo(
						ObjectUtils.defaultIfNull(fatDoctoI.getIpiBasecalculo(), BigDecimal.ZERO)
								.add(new BigDecimal(ObjectUtils.defaultIfNull(
										imposto.getIpi().getTributado().getValorBaseCalculo(), "0"))));
				fatDoctoI.setIpiPercentual(new BigDecimal(ObjectUtils.defaultIfNull(
						imposto.getIpi().getTributado().getPercentualAliquota(), "0")));
				fatDoctoI.setIpiValor(ObjectUtils.defaultIfNull(fatDoctoI.getIpiValor(), BigDecimal.ZERO)
						.add(new BigDecimal(ObjectUtils
								.defaultIfNull(imposto.getIpi().getTributado().getValorTributo(), "0"))));
			}

			if (imposto.getIcms() != null) {
				// ICMS-ST value accumulates, with zero used when it cannot be read. Relief value
				// and reason are replaced, and any failure reading them is ignored, so an earlier
				// pair may remain.
				ImpostoICMSValues icms = new ImpostoICMSValues(imposto.getIcms());

				fatDoctoI.setIcmsSubstValor(
						ObjectUtils.defaultIfNull(fatDoctoI.getIcmsSubstValor(), BigDecimal.ZERO)
								.add(Infokaw
										.resolveAnyException(
												() -> new BigDecimal(icms.getValorICMSST()))
										.orElse(BigDecimal.ZERO)));
				try {
					fatDoctoI.setIcmsDesonValor(new BigDecimal(icms.getValorICMSDesoneracao()));
					fatDoctoI.setIcmsMotDes(icms.getMotivoDesoneracaoICMS());
				} catch (Exception e) {
				}
			}
			// Additional item information is copied only when the item has a tax block.
			fatDoctoI.setInfAdProd(item.getInformacoesAdicionais());
		}

		return fatDoctoICommandService.saveOrUpdate(fatDoctoI);
	}

	/**
	 * Looks up the stored person of a note by unique key. With isDestinario true it reads the
	 * recipient (CPF, else CNPJ, else foreign id with IE); otherwise the emitter (CPF, else CNPJ
	 * with IE). Sides not taken from the note keep their zero placeholders.
	 */
	public CadCadastro getDestinatarioByNota(NFNota nota, boolean isDestinario) {
		String cpf = "000.000.000-00";
		String cnpj = "00.000.000/0000-00";
		String inscEst = null;

		NFNotaInfo notaInfo = nota.getInfo();
		if (isDestinario) {
			if (notaInfo.getDestinatario() != null) {

				if (StringUtils.isNotBlank(notaInfo.getDestinatario().getCpf())) {
					cpf = notaInfo.getDestinatario().getCpf();
				} else if (StringUtils.isNotBlank(notaInfo.getDestinatario().getCnpj())) {
					cnpj = notaInfo.getDestinatario().getCnpj();
				} else if (StringUtils.isNotBlank(notaInfo.getDestinatario().getIdEstrangeiro())) {
					cnpj = notaInfo.getDestinatario().getIdEstrangeiro();
					inscEst = notaInfo.getDestinatario().getInscricaoEstadual();
				}

			}
		} else {

			if (StringUtils.isNotBlank(notaInfo.getEmitente().getCpf())) {
				cpf = notaInfo.getEmitente().getCpf();
			} else if (StringUtils.isNotBlank(notaInfo.getEmitente().getCnpj())) {
				cnpj = notaInfo.getEmitente().getCnpj();
				inscEst = notaInfo.getEmitente().getInscricaoEstadual();
			}

		}

		return cadastroQueryService.findByUK(MaskFieldUtil.cpfCnpjMask(cnpj), MaskFieldUtil.cpfCnpjMask(cpf),
				inscEst);
	}

	/**
	 * Creates or completes the header for a processed note, its item lines and installments, and
	 * records the import in ImportaNotas. The header is keyed by access key, so a note already
	 * stored is found again instead of duplicated.
	 */
	public FatDoctoC importaLancamento(NFNotaProcessada notaProcessada, FatTransacao fatTransacao,
			FatSerie fatSerie, CadFilial cadFilial) {
		NFNota nota = notaProcessada.getNota();
		NFNotaInfoIdentificacao identificacao = nota.getInfo().getIdentificacao();
		ImportaNotas importaNotas = importaNotasCommandService.create();
		importaNotas.setNotaId(nota.getInfo().getChaveAcesso());
		FatDoctoC doctoC = fatDoctoCQueryService.getByChaveAcesso(importaNotas.getNotaId())
				.orElse(new FatDoctoC());

		try {

			CadCadastro cadastro = null;

			// Output series: price table 1 and entry type 1, and the counterpart is the emitter
			// when the note is an ENTRADA type, else the recipient. Any other series uses table
			// 1003, entry type 0 and the emitter.
			if (fatSerie.getNatureza().toUpperCase().equals(NaturezaFat.SAIDA.name())) {
				FatListaPreco listaPreco = fatListaPrecoRepository.findById(1).orElse(
						fatListaPrecoRepository.findAll(PageRequest.of(0, 1)).getContent().stream().findFirst()
								.orElse(null));
				if (listaPreco != null) {
					doctoC.setFatListaPreco(listaPreco);
					// getOrFirst is given the list and table 1; when the table's id cannot be
					// read, table 1 is stored anyway.
					FatListaPrecoTabela tabela = fatListaPrecoTabelaQueryService
							.getOrFirst(listaPreco.getId(), 1);
					doctoC.setFatListaPrecoTabelaId(
							Try.ofFailable(() -> tabela.getId().getTabelaId()).orElse(1));
				}
				doctoC.setTipolcto(1);
				if (notaProcessada.getNota().getInfo().getIdentificacao().getTipo().equals(NFTipo.ENTRADA)) {
					cadastro = getDestinatarioByNota(nota, false);
				} else {
					cadastro = getDestinatarioByNota(nota, true);
				}

			} else {

				FatListaPreco listaPreco = fatListaPrecoRepository.findById(1).orElse(
						fatListaPrecoRepository.findAll(PageRequest.of(0, 1)).getContent().stream().findFirst()
								.orElse(null));
				if (listaPreco != null) {
					doctoC.setFatListaPreco(listaPreco);
					FatListaPrecoTabela tabela = fatListaPrecoTabelaQueryService
							.getOrFirst(listaPreco.getId(), 1003);
					doctoC.setFatListaPrecoTabelaId(Try
							.ofFailable(() -> tabela.getId().getTabelaId()).orElse(1003));
				}

				doctoC.setTipolcto(0);

				cadastro = getDestinatarioByNota(nota, false);
			}
			doctoC.setCadastroVendedorId(1);

			// The parameter for default filial 1, else the first stored, else an unsaved
			// FatParameter(1, 1).
			FatParameter fatParameter = fatParameterRepository.findByFatFilialPadrao(1)
					.orElse(fatParameterRepository.findAll().stream().findFirst().orElse(new FatParameter(1, 1)));

			// A note number that cannot be parsed becomes 0.
			int numero = NumberUtils.toInt(identificacao.getNumeroNota(), 0);

			doctoC.setSerieNatureza(fatSerie.getNatureza());

			// The payment condition is chosen by installment count. Example: three installments
			// ask findByParcela(3); a note with none asks for 0.
			doctoC.setFatCondPg(
					fatCondPgQueryService.findByParcela(getNfNotaInfoParcelas(notaProcessada).size()));
			doctoC.setFatTransacao(fatTransacao);

			doctoC.setNfechaveacesso(importaNotas.getNotaId());
			doctoC.setSerieId(fatSerie.getId() + "");
			doctoC.setSerie(fatSerie);
			// The filial passed in wins; otherwise the parameter's default filial or 1, then the
			// first stored filial.
			doctoC.setFilial(cadFilial != null ? cadFilial : cadFilialRepository
					.findById(Try.ofFailable(
							() -> ObjectUtils.defaultIfNull(fatParameter.getFatFilialPadrao(), 1)).orElse(1))
					.orElse(cadFilialRepository.findAll().stream().findFirst().orElse(null)));

			doctoC.setSeriedoctoCodigo(fatSerie.getCodigo());
			doctoC.setNfemodelo(fatSerie.getSerieModelo());

			// lancamento ja importado anteriormente
			if (doctoC.getControle() != 0) {
				// A stored header returns from inside the try, so items, installments and the
				// ImportaNotas record are not touched again for a note imported before.
				return doctoC;
			}

			// Emission keeps the note's instant; the entry/exit date is the moment of import.
			doctoC.setEmissao(new Date(identificacao.getDataHoraEmissao().toInstant().toEpochMilli()));
			doctoC.setDataentradasaida(new Date());
			doctoC.setNumeroDocto(new Long(numero));

			if (cadastro != null) {
				doctoC.setCadCadastro(cadastro);
				doctoC.setNome(StringUtils.upperCase(cadastro.getNomeFantasia()));
				// A blank person type counts as legal entity; records stored as "Juridica"
				// upper-case to match JURIDICA, and take the masked CNPJ, while others take the
				// masked CPF.
				doctoC.setCnpjCpf(StringUtils.defaultString(cadastro.getPessoa(), "JURIDICA").toUpperCase()
						.equals(TipoPessoa.JURIDICA.name().toUpperCase())
								? MaskFieldUtil.cpfCnpjMask(cadastro.getInscricaoFederal())
								: MaskFieldUtil.cpfCnpjMask(cadastro.getCpf()));
			} else {
				// With no counterpart found, the header falls back to person record 1.
				doctoC.setCadCadastro(cadCadastroRepository.findById(1).orElse(null));
			}
			doctoC.setStatuslcto(97);
			// The protocol is read without a null check; an unprotocolled note throws here and the
			// header is not saved.
			doctoC.setNfecstat(notaProcessada.getProtocolo().getProtocoloInfo().getStatus());
			try {
				// Failure to format either XML only leaves that field unset.
				doctoC.setNfexmldistribuicao(ZalraliaUtils.prettyFormat(notaProcessada.toString()));
			} catch (Exception e) {
			}
			try {
				doctoC.setNfexml(ZalraliaUtils.prettyFormat(nota.toString()));
			} catch (Exception e) {
			}
			doctoC.setNferefChaveacesso(importaNotas.getNotaId());
			NFNotaInfoICMSTotal icmsTotal = nota.getInfo().getTotal().getIcmsTotal();

			// getOrDefault turns null into "0", but a blank, non-null value trims to "" and makes
			// the BigDecimal constructor throw, skipping the header save.
			doctoC.setIcmsBasecalculo(new BigDecimal(getOrDefault(icmsTotal.getBaseCalculoICMS(), "0")));
			doctoC.setDespesaValor(
					new BigDecimal(getOrDefault(icmsTotal.getOutrasDespesasAcessorias(), "0")));
			doctoC.setIcmssubstBasecalculo(new BigDecimal(getOrDefault(icmsTotal.getBaseCalculoICMSST(), "0")));
			doctoC.setCofinsValor(new BigDecimal(getOrDefault(icmsTotal.getValorCOFINS(), "0")));
			doctoC.setPisValor(new BigDecimal(getOrDefault(icmsTotal.getValorPIS(), "0")));

			doctoC.setDescontoValor(new BigDecimal(getOrDefault(icmsTotal.getValorTotalDesconto(), "0")));
			doctoC.setDescontodoctoValor(BigDecimal.ZERO);

			doctoC.setTotalprodutos(
					new BigDecimal(getOrDefault(icmsTotal.getValorTotalDosProdutosServicos(), "0")));
			doctoC.setFreteValor(new BigDecimal(getOrDefault(icmsTotal.getValorTotalFrete(), "0")));
			doctoC.setIcmsValor(new BigDecimal(getOrDefault(icmsTotal.getValorTotalICMS(), "0")));
			doctoC.setIcmssubstValor(new BigDecimal(getOrDefault(icmsTotal.getValorTotalICMSST(), "0")));

			doctoC.setIpiValor(new BigDecimal(getOrDefault(icmsTotal.getValorTotalIPI(), "0")));
			doctoC.setSeguroValor(new BigDecimal(getOrDefault(icmsTotal.getValorTotalSeguro(), "0")));

			doctoC.setValortotalDocto(new BigDecimal(getOrDefault(icmsTotal.getValorTotalNFe(), "0")));
			doctoC.setIcmsDesonValor(new BigDecimal(getOrDefault(icmsTotal.getValorICMSDesonerado(), "0")));
			// Transport data is filled before the save, so it is stored with the header in one
			// write.
			lancamentoOutros(doctoC, notaProcessada);

			// The generated controle is copied back so the item keys built next refer to the saved
			// header.
			doctoC.setControle(fatDoctoCCommandService.saveOrUpdate(doctoC).getControle());

			notaProcessada.getNota().getInfo().getItens().stream()
					.sorted(Comparator.comparing(NFNotaInfoItem::getNumeroItem))
					.forEach((nfNotaInfoItem) -> {
						try {
							System.out.println("SALVANDO ITEM NR: " + nfNotaInfoItem.getNumeroItem()
							        + " CODIGO:"+nfNotaInfoItem.getProduto().getCodigo());
							// Items run in item-number order; a failing item is printed and
							// skipped while the rest continue. Emitter and recipient are resolved
							// again per item, finding the records stored at the first call.
							fatDoctoIByNotaItem(nfNotaInfoItem, doctoC,
									importaEmitente(notaProcessada.getNota().getInfo().getEmitente(),
											doctoC.getFilial().getId()).getId(),
									importaDestinatario(notaProcessada.getNota().getInfo().getDestinatario(),
											doctoC.getFilial().getId()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					});

			// Salva Novamente hora alteração lcto
			fatDoctoIRepository.findByIdFatDoctoCId(doctoC).parallelStream().forEach((rFatDoctoI) -> {
				// Lines are saved from a parallel stream, so these writes run concurrently on the
				// common fork-join pool, each with its own timestamp.
				rFatDoctoI.setHoraalteracao(new Time((new Date()).getTime()));
				fatDoctoIRepository.saveAndFlush(rFatDoctoI);
			});

			// Salva Novamente hora alteração lcto
			FatDoctoC fatDoctoC = fatDoctoCQueryService.getOne(doctoC.getControle());
			// The header is reloaded by controle before its change time is set, so the save uses
			// the stored state.
			fatDoctoC.setHoraalteracao(new Time((new Date()).getTime()));
			fatDoctoCCommandService.saveOrUpdate(fatDoctoC);

			// Marca importação concluida
			importaNotas.setImported(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The ImportaNotas save runs even after a failure above; in that case imported stays false.
		// createRP runs only once the header is saved, so no installment is filed under controle 0.
		if (doctoC.getControle() != 0) {
			createRP(notaProcessada, doctoC, fatSerie);
		}
		importaNotasCommandService.saveOrUpdate(importaNotas);
		return doctoC;
	}

	/**
	 * Rebuilds the financial installments of a saved header: it deletes those filed under its
	 * controle, then saves one per note installment in due-date order. Output series produce
	 * receivables ("R"); all others, payables ("P").
	 */
	public void createRP(NFNotaProcessada notaProcessada, FatDoctoC doctoC, FatSerie fatSerie) {

		List<NFNotaInfoParcela> list = getNfNotaInfoParcelas(notaProcessada);
		// remover todas as parc financeiro do lançamento caso tenha e salva
		financRpRepository.deleteByFatura(doctoC.getControle());

		// The delete above makes a repeated call replace the installments instead of adding
		// copies.
		for (int i = 0; i < list.size(); i++) {
			NFNotaInfoParcela duplicata = list.get(i);
			// The due date is taken at the start of the day in the system time zone; the sequence
			// is i + 1.
			FinancRp financRp = new FinancRp(doctoC.getCadCadastro(), duplicata.getNumeroParcela(),
					doctoC.getEmissao(), doctoC.getControle(),
					fatSerie.getNatureza().toUpperCase().equals(NaturezaFat.SAIDA.name()) ? "R" : "P", i + 1,
					new BigDecimal(duplicata.getValorParcela()),
					new Date(duplicata.getDataVencimento().atStartOfDay(ZoneId.systemDefault()).toInstant()
							.toEpochMilli()));
			financRp.setPortadorId(1);
			financRp.setTipocobrancaId(1);
			financRp.setVendedorId(doctoC.getCadastroVendedorId());

			// The open balance starts at the full installment value; portfolio and charge type are
			// fixed at 1, and the filial falls back to 1.
			financRp.setValorSaldo(financRp.getValorTotal());
			financRp.setCadFilialId(Try.ofFailable(() -> doctoC.getFilial().getId()).orElse(1));

			// Example: series code "1", document 123, second of three installments gives "1 - 123
			// - 2/3".
			financRp.setDocto(fatSerie.getCodigo() + " - " + doctoC.getNumeroDocto() + " - " + (i + 1) + "/"
					+ list.size());
			financRpRepository.saveAndFlush(financRp);
		}

	}

	/**
	 * Returns the note's installments sorted by due date, or an empty list when there is no
	 * billing block or no installment. It feeds both the payment condition lookup and createRP.
	 */
	private List<NFNotaInfoParcela> getNfNotaInfoParcelas(NFNotaProcessada notaProcessada) {
		List<NFNotaInfoParcela> list = new ArrayList<>();

		NFNotaInfo notaInfo = notaProcessada.getNota().getInfo();
		if (notaInfo.getCobranca() != null) {
			if (notaInfo.getCobranca().getParcelas() != null
					&& notaInfo.getCobranca().getParcelas().size() >= 1) {
				list = notaInfo.getCobranca().getParcelas().stream()
						.sorted(Comparator.comparing(NFNotaInfoParcela::getDataVencimento))
						.collect(Collectors.toList());
			}

		}
		return list;
	}

	private String getOrDefault(final String input, final String defaultV) {
		// Null becomes the default, and the result is trimmed. Example: " 12.50 " gives "12.50".
		return Optional.of(Optional.ofNullable(input).orElse(defaultV)).map(String::trim).get();
	}

	/**
	 * Rebuilds the current launch command, registers a shutdown hook that starts it, runs the
	 * optional callback and exits the JVM. Any failure before the exit shows an error dialog and
	 * is rethrown as IOException.
	 */
	public static void restartApplication(Runnable runBeforeRestart) throws IOException {
		try {
			String java = System.getProperty("java.home") + "/bin/java";
			List<String> vmArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
			StringBuffer vmArgsOneLine = new StringBuffer();
			for (String arg : vmArguments) {
				// Arguments containing "-agentlib" are left out of the new command line.
				if (!arg.contains("-agentlib")) {
					vmArgsOneLine.append(arg);
					vmArgsOneLine.append(" ");
				}
			}

			final StringBuffer cmd = new StringBuffer("\"" + java + "\" " + vmArgsOneLine);
			// The sun.java.command property holds the main class or jar followed by the program
			// arguments, split here on spaces.
			String[] mainCommand = System.getProperty("sun.java.command").split(" ");

			// A jar launch is repeated with -jar; otherwise the current class path and main class
			// are passed.
			if (mainCommand[0].endsWith(".jar")) {
				cmd.append("-jar " + new File(mainCommand[0]).getPath());
			} else {
				cmd.append("-cp \"" + System.getProperty("java.class.path") + "\" " + mainCommand[0]);
			}
			for (int i = 1; i < mainCommand.length; i++) {
				cmd.append(" ");
				cmd.append(mainCommand[i]);
			}

			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try {
						// On Unix the quotes are removed, since Runtime.exec(String) splits on
						// whitespace and would keep them as literal characters.
						String command = SystemUtils.IS_OS_UNIX ? cmd.toString().replaceAll("\"", "")
								: cmd.toString();
						logger.debug(command);
						Runtime.getRuntime().exec(command);
					} catch (IOException e) {
						// A failed launch during shutdown shows an error dialog; the old process
						// still ends.
						JOptionPane.showMessageDialog(null, "Erro ao Reiniciar o Sistema!\n ",
								"Reniciar JKAWFLEZ", JOptionPane.ERROR_MESSAGE);
						e.printStackTrace();
					}
				}
			});

			// The callback runs before exit, while the application is still up.
			if (runBeforeRestart != null) {
				runBeforeRestart.run();

			}

			// Exiting runs the shutdown hook, which starts the new process; nothing after this
			// point executes.
			System.exit(0);
		} catch (Exception e) {

			JOptionPane.showMessageDialog(null, "Erro ao Reiniciar o Sistema!\n ", "Reniciar JKAWFLEZ",
					JOptionPane.ERROR_MESSAGE);
			throw new IOException("Error while trying to restart the application", e);
		}
	}

}
