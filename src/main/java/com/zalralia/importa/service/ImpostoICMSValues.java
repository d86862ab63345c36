/*
 * Flattens the ICMS tax data of one NF-e 4.00 item into a single record whose fields map to XML
 * elements through Simple XML's @Element names. The source object carries one nullable group per
 * ICMS code: CST 00 to 90 and Simples Nacional CSOSN 101 to 900. The copying constructor picks the
 * first non-null group in a fixed order and copies only that group's values. Every other field
 * keeps its declared "0" default, or null for enum-typed fields and fields with no initializer.
 * Amounts and rates are kept as the Strings the library getters return, with no parsing or
 * arithmetic.
 */
package com.zalralia.importa.service;

import com.fincatto.documentofiscal.DFUnidadeFederativa;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoImpostoTributacaoICMS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoItemModalidadeBCICMS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoItemModalidadeBCICMSST;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaMotivoDesoneracaoICMS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaSituacaoOperacionalSimplesNacional;
import com.fincatto.documentofiscal.nfe400.classes.NFOrigem;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemImpostoICMS;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.simpleframework.xml.Element;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImpostoICMSValues {
    /**
     * Assigned in every branch of the copying constructor, so it is null only when no group is
     * present or the group's getter returns null.
     */
    @Element(name = "orig", required = true)
    private NFOrigem origem;

    /**
     * Set only by the CST branches, 00 through 90. For Simples Nacional groups it stays null, and
     * situacaoOperacaoSN carries the code instead.
     */
    @Element(name = "CST", required = true)
    private NFNotaInfoImpostoTributacaoICMS situacaoTributaria;

    @Element(name = "modBC", required = true)
    private NFNotaInfoItemModalidadeBCICMS modalidadeBCICMS;

    /**
     * Filled by groups 00, 10, 20, 51, 70, 90 and SN900, each through a differently named getter
     * (getValorBaseCalculo, getValorBCICMS, getValorBC). Groups 30, 40 and 60 leave it at "0".
     */
    @Element(name = "vBC", required = true)
    private String valorBaseCalculo = "0";

    @Element(name = "pICMS", required = true)
    private String percentualAliquota = "0";

    // CST 10
    @Element(name = "modBCST", required = true)
    private NFNotaInfoItemModalidadeBCICMSST modalidadeBCICMSST;

    /**
     * One of the few elements marked optional (required = false). It is filled by every branch
     * that copies ICMS-ST data.
     */
    @Element(name = "pRedBCST", required = false)
    private String percentualReducaoBCICMSST = "0";

    @Element(name = "vBCST", required = true)
    private String valorBCICMSST = "0";

    @Element(name = "pICMSST", required = true)
    private String percentualAliquotaImpostoICMSST = "0";

    @Element(name = "vICMSST", required = true)
    private String valorICMSST = "0";

    //// CST 20
    @Element(name = "pRedBC", required = true)
    private String percentualReducaoBC = "0";

    /**
     * Filled by groups 20, 30, 40, 70 and 90, together with motivoDesoneracaoICMS. It stays "0"
     * elsewhere.
     */
    @Element(name = "vICMSDeson", required = false)
    private String valorICMSDesoneracao = "0";

    //CST 10
    @Element(name = "pMVAST", required = false)
    private String percentualMargemValorAdicionadoICMSST = "0";

    @Element(name = "motDesICMS", required = false)
    private NFNotaMotivoDesoneracaoICMS motivoDesoneracaoICMS;

    /**
     * Has no "0" initializer, unlike its neighbours, so it stays null unless group 51 is copied.
     */
    @Element(name = "vICMSOp", required = false)
    private String valorICMSOperacao;

    @Element(name = "pDif", required = false)
    private String percentualDiferimento = "0";

    @Element(name = "vICMSDif", required = false)
    private String valorICMSDiferimento = "0";

    /**
     * Groups 00, 10, 20, 70 and 90 read it from getValorTributo, while 51 and SN900 use
     * getValorICMS. Groups 30 and 40 leave it "0" even though they carry other ICMS data.
     */
    @Element(name = "vICMS", required = false)
    private String valorICMS = "0";

    // CST 60
    @Element(name = "vBCSTRet", required = false)
    private String valorBCICMSSTRetido = "0";

    @Element(name = "vICMSSTRet", required = false)
    private String valorICMSSTRetido = "0";

    /**
     * No branch of the copying constructor assigns this field or ufICMSST. They hold "0" and null
     * unless set through a setter or the all-args constructor.
     */
    @Element(name = "pBCOp", required = true)
    private String percentualBCOperacaoPropria = "0";

    @Element(name = "UFST", required = true)
    private DFUnidadeFederativa ufICMSST;

    // SIMPLES NACIONAL CSOSN
    @Element(name = "CSOSN", required = true)
    private NFNotaSituacaoOperacionalSimplesNacional situacaoOperacaoSN;

    /**
     * Copied, together with valorCreditoICMSSN, only from SN101, SN201 and SN900. SN102, SN202 and
     * SN500 leave both at "0".
     */
    @Element(name = "pCredSN", required = true)
    private String percentualAliquotaAplicavelCalculoCreditoSN = "0";

    @Element(name = "vCredICMSSN", required = true)
    private String valorCreditoICMSSN = "0";

    /**
     * From here to the end of the field list, no branch of the copying constructor assigns
     * anything. These values reach the object only through setters or the all-args constructor.
     */
    @Element(name = "vBCSTRet", required = true)
    private String valorBCICMSSTRetidoUFRemetente = "0";

    @Element(name = "vBCSTDest", required = true)
    private String valorBCICMSSTUFDestino = "0";

    @Element(name = "vICMSSTDest", required = true)
    private String valorICMSSTUFDestino = "0";

    /**
     * The destination-state sharing values (base, poverty-fund rate and value, internal and
     * interstate rates, sharing percentage, destination and sender amounts) have no source in the
     * ICMS groups read below, so they stay "0" after copying.
     */
    @Element(name = "vBCUFDest", required = true)
    private String valorBaseCalculoDestino = "0";

    @Element(name = "pFCPUFDest", required = true)
    private String percentualRelativoFundoCombatePobrezaDestino = "0";

    @Element(name = "pICMSUFDest", required = true)
    private String percentualAliquotaInternaDestino = "0";

    @Element(name = "pICMSInter", required = true)
    private String percentualInterestadual = "0";

    @Element(name = "pICMSInterPart", required = true)
    private String percentualProvisorioPartilha = "0";

    @Element(name = "vFCPUFDest", required = true)
    private String valorRelativoFundoCombatePobrezaDestino = "0";

    @Element(name = "vICMSUFDest", required = true)
    private String valorICMSInterestadualDestino = "0";

    @Element(name = "vICMSUFRemet", required = true)
    private String valorICMSInterestadualRemetente = "0";


    /**
     * Runs the field initializers first and then overwrites only what the chosen group supplies.
     * Any getter returning null replaces the "0" default with null. A null icms argument throws
     * NullPointerException at the first check. When no group is present, the object keeps nothing
     * but defaults.
     */
    public ImpostoICMSValues(NFNotaInfoItemImpostoICMS icms) {

        // Groups are tested in a fixed order, and the else-if chain stops at the first non-null
        // one. If, say, both icms00 and icms10 were set, only icms00 would be copied and the ST
        // fields would stay "0".
        if (icms.getIcms00() != null){
            this.modalidadeBCICMS=icms.getIcms00().getModalidadeBCICMS();
            this.origem=icms.getIcms00().getOrigem();
            this.percentualAliquota=icms.getIcms00().getPercentualAliquota();
            this.situacaoTributaria=icms.getIcms00().getSituacaoTributaria();
            this.valorBaseCalculo=icms.getIcms00().getValorBaseCalculo();
            this.valorICMS=icms.getIcms00().getValorTributo();
        }else if (icms.getIcms10() != null){
            this.modalidadeBCICMS=icms.getIcms10().getModalidadeBCICMS();
            this.origem=icms.getIcms10().getOrigem();
            this.percentualAliquota=icms.getIcms10().getPercentualAliquota();
            this.situacaoTributaria=icms.getIcms10().getSituacaoTributaria();
            this.valorBaseCalculo=icms.getIcms10().getValorBaseCalculo();
            this.valorICMS=icms.getIcms10().getValorTributo();
            this.modalidadeBCICMSST=icms.getIcms10().getModalidadeBCICMSST();
            this.percentualAliquotaImpostoICMSST=icms.getIcms10().getPercentualAliquotaImpostoICMSST();
            this.percentualMargemValorAdicionadoICMSST=icms.getIcms10().getPercentualMargemValorAdicionadoICMSST();
            this.percentualReducaoBCICMSST=icms.getIcms10().getPercentualReducaoBCICMSST();
            this.valorBCICMSST=icms.getIcms10().getValorBCICMSST();
            this.valorICMSST=icms.getIcms10().getValorICMSST();
        }else if (icms.getIcms20() != null){
            this.modalidadeBCICMS=icms.getIcms20().getModalidadeBCICMS();
            this.origem=icms.getIcms20().getOrigem();
            this.percentualAliquota=icms.getIcms20().getPercentualAliquota();
            this.situacaoTributaria=icms.getIcms20().getSituacaoTributaria();
            this.valorBaseCalculo=icms.getIcms20().getValorBCICMS();
            this.valorICMS=icms.getIcms20().getValorTributo();
            this.motivoDesoneracaoICMS=icms.getIcms20().getDesoneracao();
            this.percentualReducaoBC=icms.getIcms20().getPercentualReducaoBC();
            this.valorICMSDesoneracao=icms.getIcms20().getValorICMSDesoneracao();
        }else if (icms.getIcms30() != null){
            this.origem=icms.getIcms30().getOrigem();
            this.situacaoTributaria=icms.getIcms30().getSituacaoTributaria();
            this.modalidadeBCICMSST=icms.getIcms30().getModalidadeBCICMSST();
            this.percentualAliquotaImpostoICMSST=icms.getIcms30().getPercentualAliquotaImpostoICMSST();
            this.percentualMargemValorAdicionadoICMSST=icms.getIcms30().getPercentualMargemValorAdicionadoICMSST();
            this.percentualReducaoBCICMSST=icms.getIcms30().getPercentualReducaoBCICMSST();
            this.valorBCICMSST=icms.getIcms30().getValorBCICMSST();
            this.motivoDesoneracaoICMS=icms.getIcms30().getDesoneracao();
            this.valorICMSDesoneracao=icms.getIcms30().getValorICMSDesoneracao();
            // The ST amount here comes from getValorImpostoICMSST rather than getValorICMSST as in
            // groups 10, 70 and 90.
            this.valorICMSST=icms.getIcms30().getValorImpostoICMSST();
        }else if (icms.getIcms40() != null){
            this.origem=icms.getIcms40().getOrigem();
            this.situacaoTributaria=icms.getIcms40().getSituacaoTributaria();
            this.valorICMSDesoneracao=icms.getIcms40().getValorICMSDesoneracao();
            this.motivoDesoneracaoICMS=icms.getIcms40().getMotivoDesoneracaoICMS();
        }else if (icms.getIcms51() != null){
            this.modalidadeBCICMS=icms.getIcms51().getModalidadeBCICMS();
            this.origem=icms.getIcms51().getOrigem();
            this.situacaoTributaria=icms.getIcms51().getSituacaoTributaria();
            this.percentualReducaoBC=icms.getIcms51().getPercentualReducaoBC();
            this.valorBaseCalculo=icms.getIcms51().getValorBCICMS();
            this.percentualAliquota=icms.getIcms51().getPercentualICMS();
            this.valorICMSOperacao=icms.getIcms51().getValorICMSOperacao();
            this.percentualDiferimento=icms.getIcms51().getPercentualDiferimento();
            this.valorICMSDiferimento=icms.getIcms51().getValorICMSDiferimento();
            this.valorICMS=icms.getIcms51().getValorICMS();
        }else if (icms.getIcms60() != null){
            this.valorBCICMSSTRetido=icms.getIcms60().getValorBCICMSSTRetido();
            this.valorICMSSTRetido=icms.getIcms60().getValorICMSSTRetido();
            this.situacaoTributaria=icms.getIcms60().getSituacaoTributaria();
            this.origem=icms.getIcms60().getOrigem();
        }else if (icms.getIcms70() != null){
            this.percentualAliquota=icms.getIcms70().getPercentualAliquota();
            this.valorBaseCalculo=icms.getIcms70().getValorBC();
            this.valorICMS=icms.getIcms70().getValorTributo();
            this.percentualAliquotaImpostoICMSST=icms.getIcms70().getPercentualAliquotaImpostoICMSST();
            this.percentualMargemValorAdicionadoICMSST=icms.getIcms70().getPercentualMargemValorAdicionadoICMSST();
            this.percentualReducaoBCICMSST=icms.getIcms70().getPercentualReducaoBCICMSST();
            this.valorBCICMSST=icms.getIcms70().getValorBCST();
            this.valorICMSST=icms.getIcms70().getValorICMSST();
            this.motivoDesoneracaoICMS=icms.getIcms70().getDesoneracao();
            this.valorICMSDesoneracao=icms.getIcms70().getValorICMSDesoneracao();
            this.situacaoTributaria=icms.getIcms70().getSituacaoTributaria();
            this.origem=icms.getIcms70().getOrigem();
            this.modalidadeBCICMS=icms.getIcms70().getModalidadeBCICMS();
            this.percentualReducaoBC=icms.getIcms70().getPercentualReducaoBC();
            this.modalidadeBCICMSST=icms.getIcms70().getModalidadeBCICMSST();
        }else if (icms.getIcms90() != null){
            this.percentualAliquota=icms.getIcms90().getPercentualAliquota();
            this.valorBaseCalculo=icms.getIcms90().getValorBC();
            this.valorICMS=icms.getIcms90().getValorTributo();
            this.percentualAliquotaImpostoICMSST=icms.getIcms90().getPercentualAliquotaImpostoICMSST();
            this.percentualMargemValorAdicionadoICMSST=icms.getIcms90().getPercentualMargemValorAdicionadoICMSST();
            this.percentualReducaoBCICMSST=icms.getIcms90().getPercentualReducaoBCICMSST();
            this.valorBCICMSST=icms.getIcms90().getValorBCST();
            this.valorICMSST=icms.getIcms90().getValorICMSST();
            this.motivoDesoneracaoICMS=icms.getIcms90().getDesoneracao();
            this.valorICMSDesoneracao=icms.getIcms90().getValorICMSDesoneracao();
            this.situacaoTributaria=icms.getIcms90().getSituacaoTributaria();
            this.origem=icms.getIcms90().getOrigem();
            this.modalidadeBCICMS=icms.getIcms90().getModalidadeBCICMS();
            this.percentualReducaoBC=icms.getIcms90().getPercentualReducaoBC();
            this.modalidadeBCICMSST=icms.getIcms90().getModalidadeBCICMSST();
        }else if (icms.getIcmssn101() != null){
            this.origem=icms.getIcmssn101().getOrigem();
            this.percentualAliquotaAplicavelCalculoCreditoSN =icms.getIcmssn101().getPercentualAliquotaAplicavelCalculoCreditoSN();
            this.situacaoOperacaoSN=icms.getIcmssn101().getSituacaoOperacaoSN();
            this.valorCreditoICMSSN =icms.getIcmssn101().getValorCreditoICMSSN();
        }else if (icms.getIcmssn102() != null){
            this.origem=icms.getIcmssn102().getOrigem();
            this.situacaoOperacaoSN=icms.getIcmssn102().getSituacaoOperacaoSN();
        }else if (icms.getIcmssn201() != null){
            this.origem=icms.getIcmssn201().getOrigem();
            this.percentualAliquotaAplicavelCalculoCreditoSN =icms.getIcmssn201().getPercentualAliquotaAplicavelCalculoCreditoSN();
            this.situacaoOperacaoSN=icms.getIcmssn201().getSituacaoOperacaoSN();
            this.valorCreditoICMSSN =icms.getIcmssn201().getValorCreditoICMSSN();
            this.modalidadeBCICMSST=icms.getIcmssn201().getModalidadeBCICMSST();
            this.percentualAliquotaImpostoICMSST=icms.getIcmssn201().getPercentualAliquotaImpostoICMSST();
            this.percentualMargemValorAdicionadoICMSST=icms.getIcmssn201().getPercentualMargemValorAdicionadoICMSST();
            this.percentualReducaoBCICMSST=icms.getIcmssn201().getPercentualReducaoBCICMSST();
            this.valorBCICMSST=icms.getIcmssn201().getValorBCICMSST();
            this.valorICMSST=icms.getIcmssn201().getValorICMSST();
        }else if (icms.getIcmssn202() != null){
            this.percentualAliquotaImpostoICMSST=icms.getIcmssn202().getPercentualAliquotaImpostoICMSST();
            this.percentualMargemValorAdicionadoICMSST=icms.getIcmssn202().getPercentualMargemValorAdicionadoICMSST();
            this.percentualReducaoBCICMSST=icms.getIcmssn202().getPercentualReducaoBCICMSST();
            this.valorBCICMSST=icms.getIcmssn202().getValorBCICMSST();
            this.valorICMSST=icms.getIcmssn202().getValorICMSST();
            this.situacaoOperacaoSN=icms.getIcmssn202().getSituacaoOperacaoSN();
            this.origem=icms.getIcmssn202().getOrigem();
            this.modalidadeBCICMSST=icms.getIcmssn202().getModalidadeBCICMSST();
        }else if (icms.getIcmssn500() != null){
            this.valorBCICMSSTRetido=icms.getIcmssn500().getValorBCICMSSTRetido();
            this.valorICMSSTRetido=icms.getIcmssn500().getValorICMSSTRetido();
            this.situacaoOperacaoSN=icms.getIcmssn500().getSituacaoOperacaoSN();
            this.origem=icms.getIcmssn500().getOrigem();
        }else if (icms.getIcmssn900() != null){
            this.percentualAliquota=icms.getIcmssn900().getPercentualAliquotaImposto();
            this.valorBaseCalculo=icms.getIcmssn900().getValorBCICMS();
            this.valorICMS=icms.getIcmssn900().getValorICMS();
            this.percentualAliquotaImpostoICMSST=icms.getIcmssn900().getPercentualAliquotaImpostoICMSST();
            this.percentualMargemValorAdicionadoICMSST=icms.getIcmssn900().getPercentualMargemValorAdicionadoICMSST();
            this.percentualReducaoBCICMSST=icms.getIcmssn900().getPercentualReducaoBCICMSST();
            this.valorBCICMSST=icms.getIcmssn900().getValorBCICMSST();
            this.valorICMSST=icms.getIcmssn900().getValorICMSST();
            this.situacaoOperacaoSN=icms.getIcmssn900().getSituacaoOperacaoSN();
            this.origem=icms.getIcmssn900().getOrigem();
            this.modalidadeBCICMS=icms.getIcmssn900().getModalidadeBCICMS();
            this.percentualReducaoBC=icms.getIcmssn900().getPercentualReducaoBC();
            this.modalidadeBCICMSST=icms.getIcmssn900().getModalidadeBCICMSST();
            this.percentualAliquotaAplicavelCalculoCreditoSN =icms.getIcmssn900().getPercentualAliquotaAplicavelCalculoCreditoSN();
            this.valorCreditoICMSSN =icms.getIcmssn900().getValorCreditoICMSSN();
        }

    }

}
